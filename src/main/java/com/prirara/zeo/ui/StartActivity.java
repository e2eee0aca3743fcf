/*
 * Runs the login screen of a SIP calling app. It collects an opcode, username, password and
 * display name, finds an outbound server address, asks the bound SipService to fetch the account
 * configuration, and then hands over to MainActivity. A login tap saves the entries to the
 * "user_acc_pref" preferences, then on a background thread either takes an IP from Utils.getSMDNS
 * or falls back to callSmFetch; both paths end in onUDPFetchClick, which calls fetchOpcode on the
 * service. Replies come back as broadcasts to startActivityReceiver, keyed by Signal_type and
 * sig_status, which either store the returned settings or report errors. Static fields such as
 * thisStartActivity, appContext and ZeoAppContext.PREF_DOH_OUTBOUND carry state between threads
 * and callbacks, so onCreate must run before any of them.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.testlibrary.AppContextProvider;
import app.testlibrary.KIbanaLogger;
import app.testlibrary.LogFactory;

import com.prirara.zeo.BuildConfig;
import com.prirara.zeo.R;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.ui.generic.UserProfile;
import com.prirara.zeo.utils.Helper;
import com.prirara.zeo.utils.SessionLogUtils;
import com.prirara.zeo.utils.Utils;
import com.prirara.zeo.utils.ZeoAppContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its state in public fields, several of them static, so the broadcast receiver, background
 * threads and posted runnables can reach the live activity through thisStartActivity. onCreate
 * binds the service and registers the receiver, and onDestroy releases both.
 */
@SuppressWarnings("deprecation")
public class StartActivity extends Activity {

    /**
     * Saved opcode, including SettingsActivity.OPCODE_PREFIX. It is read once in onCreate and
     * later used by onRequestPermissionsResult to decide whether saved credentials exist. login
     * does not refresh it.
     */
    public static String opcodeVal;
    /**
     * Application context captured in onCreate. Toasts raised from receiver callbacks and timers
     * use it, so they do not depend on the activity still being in front.
     */
    public static Context appContext;
    /**
     * The most recently created instance, set in onCreate. The receiver and background runnables
     * go through it to dismiss the dialog, run UI work and start MainActivity.
     */
    public static StartActivity thisStartActivity;
    /**
     * Username, password and phone number shared statically. onCreate loads them from preferences,
     * with the username later stripped of OTP_PREFIX, and login overwrites user and pass with the
     * raw typed text.
     */
    public static String user = null;
    public static String pass = null;
    public static String phNo = null;
    public Logger logger = LoggerFactory.getLogger(StartActivity.class);
    /**
     * Binder proxy to SipService. It is null until onServiceConnected runs and null again after a
     * disconnect, so calls through it need the binding to be up.
     */
    public ISipServiceInterface sipService;
    public Intent sipServiceIntent;
    /**
     * Read from PREF_AUTO_LOGIN in onCreate. If it is still true after the version check, onCreate
     * skips this screen.
     */
    public boolean autoLogin = false;
    public EditText opcodeInput;
    public EditText usernameInput;
    public EditText passwordInput;
    public EditText displayNameInput;
    /**
     * Set true on connection even if init or checkActiveCall threw. onUDPFetchClick refuses to
     * fetch while it is false.
     */
    public boolean serviceBound = false;
    /**
     * Created by login when a lookup starts and dismissed by the other paths, so it is null until
     * the first login that passes validation and permissions.
     */
    public ProgressDialog progressDialog;
    public SharedPreferences prefs = null;
    /**
     * Version code saved after the last successful fetch, as text. It defaults to "34" when
     * absent.
     */
    public String updateVersion;
    public CheckBox showpassword = null;
    /**
     * Id returned by SessionLogUtils.insertSessionRequestDetails for the current fetch. The
     * receiver passes it back so each reply or error is logged against the same request. It stays
     * empty until onUDPFetchClick runs.
     */
    public String sessionId = "";


    /**
     * Receives the service's replies for both lookup steps. Signal_type SIG_TYPE_SMOUTBOUND
     * carries the fallback outbound lookup started by callSmFetch. SIG_TYPE_FTECH carries the
     * opcode fetch started by onUDPFetchClick, where sig_status 3000 is success, 3002 timeout,
     * 3001 invalid opcode and 520 signal expired. Any other type or status is ignored.
     */
    public final BroadcastReceiver startActivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, final Intent intent) {
            // All handling is moved onto the UI thread because it dismisses the dialog, shows
            // toasts and starts MainActivity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Missing extras read as -1, which matches no branch below, so such a
                    // broadcast does nothing.
                    final int sigStatus = intent.getIntExtra("sig_status", -1);
                    final int signalType = intent.getIntExtra("Signal_type", -1);

                    if (signalType == ZeoAppContext.SIG_TYPE_SMOUTBOUND) {
                        final String udpResponse = intent.getStringExtra("udpresponse");

                        if (Helper.validateIpAddress.matcher(udpResponse.trim()).matches()) {
                            ZeoAppContext.PREF_DOH_OUTBOUND = udpResponse.trim();
                            onUDPFetchClick();
                        } else {

                            thisStartActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (thisStartActivity.progressDialog != null) {
                                        thisStartActivity.runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {

                                                // Clears PREF_AUTO_LOGIN so a failed lookup does not
                                                // leave the app set to skip this screen on the next
                                                // start. commit writes it synchronously.
                                                thisStartActivity.progressDialog.dismiss();
                                                SharedPreferences.Editor editor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
                                                editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                                editor.commit();

                                            }
                                        });
                                    }

                                    // Only this exact text, compared before trimming, triggers
                                    // Helper.getfetchip. Every error text is still shown as a
                                    // toast.
                                    if (udpResponse.equals("service not reachable !")) {
                                        Helper.getfetchip(thisStartActivity);
                                    }
                                    Toast.makeText(appContext, udpResponse.trim(), Toast.LENGTH_SHORT).show();
                                }

                            });
                        }
                    } else if (signalType == ZeoAppContext.SIG_TYPE_FTECH) {
                        switch (sigStatus) {
                            case 3000:
                                // Success: the reply is the account configuration as JSON. The
                                // keys sip, header, footer, dbver and balSetup are required.
                                // getString throws if one is missing, and the outer catch then
                                // skips every preference write below.
                                final String response = intent.getStringExtra("udpresponse");
                                JSONObject jsonObject = new JSONObject();
                                try {

                                    if (response != null) {
                                        JSONObject jsonmainObject = new JSONObject(response);
                                        String sipDomain = jsonmainObject.getString("sip").trim();
                                        String headers = jsonmainObject.getString("header").trim();
                                        String footers = jsonmainObject.getString("footer").trim();
                                        String dbVersion = jsonmainObject.getString("dbver").trim();
                                        String balSetup = jsonmainObject.getString("balSetup").trim();
                                        // The outbound chosen earlier, either from getSMDNS or
                                        // from the SMOUTBOUND reply, passes through Utils.dataE
                                        // and is saved under both PREF_OUTBOUND_HOST and
                                        // PREF_DUDATA_HOST.
                                        String outbound = ZeoAppContext.PREF_DOH_OUTBOUND;
                                        if (SettingsActivity.enableLogger) {
                                            String logMessage = "--- " + outbound;
                                        }
                                        String encryptedOutbound = Utils.dataE(outbound);
                                        if (SettingsActivity.enableLogger) {
                                            String logMessage = "--- " + encryptedOutbound;
                                        }
                                        SharedPreferences sharedPref = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sharedPref.edit();
                                        editor.putString("PREF_OUTBOUND_HOST", encryptedOutbound);
                                        // balSetup and the SIP host pass through Utils.textR in
                                        // its "encrypt" mode before saving. Spaces inside the SIP
                                        // host are removed first, so "sip. host" is saved from
                                        // "sip.host".
                                        editor.putString("PREF_OMS_BALANCE_SETUP", Utils.textR(balSetup, "encrypt"));
                                        editor.putString("PREF_DUDATA_HOST", encryptedOutbound);
                                        editor.putString(ZeoAppContext.PREF_OMS_DB_VERSION, dbVersion);
                                        editor.putString("PREF_SIP_HOST", Utils.textR(sipDomain.trim().replace(" ", ""), "encrypt"));
                                        editor.putString("PREF_HEADER_DATA", headers);
                                        // Turns auto-login on. Together with the version code
                                        // stored below, this lets the next onCreate go straight to
                                        // MainActivity.
                                        editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, true);
                                        editor.putString("PREF_FOOTER_DATA", footers);
                                        // Stores the running build's version code. onCreate turns
                                        // auto-login off while this value is 34 or lower: a stored
                                        // "35" keeps auto-login, a stored "34" drops it.
                                        editor.putString(ZeoAppContext.DO_SOMETHING_IN_UPDATE, String.valueOf(BuildConfig.VERSION_CODE));
                                        // First commit saves the required values and auto-login
                                        // before the optional settings are parsed, so a failure
                                        // among those still leaves these saved.
                                        editor.commit();

                                        //OmsSettings
                                        if (jsonmainObject.has("omsSettings")) {
                                            String oms = jsonmainObject.getString("omsSettings");
                                            jsonObject = new JSONObject(oms);
                                        }

                                        // Only the exact string "true" enables it. An absent key,
                                        // a null value or any other value stores false.
                                        if (jsonObject.has("altdp") && !jsonObject.isNull("altdp")
                                                && jsonObject.getString("altdp").equals("true")) {
                                            editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, true);
                                        } else {
                                            editor.putBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, false);
                                        }

                                        // The wifi and data modes copy the server text as is. They
                                        // fall back to the MPARAM constants when the key is absent
                                        // or null.
                                        if (jsonObject.has("wifi") && !jsonObject.isNull("wifi")) {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, jsonObject.getString("wifi"));
                                        } else {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM);
                                        }


                                        if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, jsonObject.getString("data"));
                                        } else {
                                            editor.putString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
                                        }

                                        // Only the first two comma-separated parts are kept, so
                                        // "20,40,60" stores "20,40". A value without a comma makes
                                        // valueArray[1] throw, and the outer catch then absorbs it
                                        // together with every edit made since the first commit.
                                        if (jsonObject.has("values") && !jsonObject.isNull("values")) {
                                            String[] valueArray = jsonObject.getString("values").split(",");
                                            editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, valueArray[0] + "," + valueArray[1]);
                                        }

                                        // Two integers, the first for SSL and the second for TCP,
                                        // so "30,60" stores 30 and 60. A non-numeric part makes
                                        // parseInt throw into the outer catch.
                                        if (jsonObject.has("tcpptime") && !jsonObject.isNull("tcpptime")) {
                                            String[] valueArray = jsonObject.getString("tcpptime").split(",");
                                            editor.putInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, Integer.parseInt(valueArray[0]));
                                            editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(valueArray[1]));
                                        }

                                        // When isvad is present, VAD is set from an exact "true";
                                        // when absent, the stored value is left alone. The short
                                        // key vd below is applied later and wins if present.
                                        if (jsonObject.has("isvad") && !jsonObject.isNull("isvad")) {
                                            if (jsonObject.getString("isvad").equals("true")) {
                                                editor.putBoolean(ZeoAppContext.isVAD, true);
                                            } else {
                                                editor.putBoolean(ZeoAppContext.isVAD, false);
                                            }
                                        }
                                        if (jsonObject.has("isstun") && !jsonObject.isNull("isstun")) {
                                            if (jsonObject.getString("isstun").equals("true")) {
                                                editor.putBoolean(ZeoAppContext.isSTUN, true);
                                            } else {
                                                editor.putBoolean(ZeoAppContext.isSTUN, false);
                                            }
                                        }

                                        // Stored as the text "true" or "false", where any value
                                        // other than "true" counts as false. An absent key leaves
                                        // the old value.
                                        if (jsonObject.has("dlog") && !jsonObject.isNull("dlog")) {
                                            String dlog = jsonObject.getString("dlog").equals("true") ? "true" : "false";
                                            editor.putString("PREF_SEND_SESSIONL0G_TO_KEBANA", dlog);
                                        }

                                        // The signaling transport defaults to "udp" when the
                                        // server sends none.
                                        if (jsonObject.has("sig") && !jsonObject.isNull("sig")) {
                                            editor.putString(ZeoAppContext.PREF_SIGNALING, jsonObject.getString("sig"));
                                        } else {
                                            editor.putString(ZeoAppContext.PREF_SIGNALING, "udp");
                                        }

                                        //TCP SOCKET  Count
                                        if (jsonObject.has("tcpSockInc") && !jsonObject.isNull("tcpSockInc")) {
                                            // Socket and port counters are parsed as integers.
                                            // Each long key here can be overwritten by its short
                                            // form further down (tsc, tpc, spc, upc), because a
                                            // later put on the same editor replaces an earlier
                                            // one. tcdSockCount has no short form.
                                            String counter = jsonObject.getString("tcpSockInc");
                                            editor.putInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, Integer.parseInt(counter));
                                        }

                                        if (jsonObject.has("tcdSockCount") && !jsonObject.isNull("tcdSockCount")) {
                                            String counter = jsonObject.getString("tcdSockCount");
                                            editor.putInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, Integer.parseInt(counter));
                                        }
                                        //OMS_UDPSP_NEW_PORT_COUNT Count
                                        if (jsonObject.has("spPortCount") && !jsonObject.isNull("spPortCount")) {
                                            String counter = jsonObject.getString("spPortCount");
                                            editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(counter));
                                        }

                                        //OMS_SSL_NEW_PORT_COUNT Count
                                        if (jsonObject.has("tcpPortCount") && !jsonObject.isNull("tcpPortCount")) {
                                            String counter = jsonObject.getString("tcpPortCount");
                                            editor.putInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, Integer.parseInt(counter));
                                        }

                                        //OMS_UDP_NEW_PORT_COUNT Count
                                        if (jsonObject.has("udpPortCount") && !jsonObject.isNull("udpPortCount")) {
                                            String counter = jsonObject.getString("udpPortCount");
                                            editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(counter));
                                        }

                                        //PREF_OMS_STUN_SEND_COUNT Count
                                        if (jsonObject.has("stunc") && !jsonObject.isNull("stunc")) {
                                            String counter = jsonObject.getString("stunc");
                                            editor.putInt(ZeoAppContext.PREF_OMS_STUN_SEND_COUNT, Integer.parseInt(counter));
                                        }

                                        // An absent opt clears the option to an empty string
                                        // instead of keeping the previous one.
                                        if (jsonObject.has("opt") && !jsonObject.isNull("opt")) {
                                            editor.putString(ZeoAppContext.PREF_OPTIONS_CTRL, jsonObject.getString("opt"));
                                        } else {
                                            editor.putString(ZeoAppContext.PREF_OPTIONS_CTRL, "");
                                        }
                                        // Google DNS Log. true-allow, false-off.
                                        boolean isEnableGDNSLog = true;
                                        // The default is on. Only an exact "false" turns it off,
                                        // and that on/off flag is what gets stored.
                                        if (jsonObject.has("gdns") && !jsonObject.isNull("gdns")
                                                && jsonObject.getString("gdns").equals("false")) {
                                            isEnableGDNSLog = false;
                                        }
                                        editor.putBoolean(ZeoAppContext.PREF_OFF_GDNS_LOG, isEnableGDNSLog);

                                        // Short form of the VAD switch. "1" and "0" set it; any
                                        // other value leaves whatever isvad or the old preference
                                        // gave.
                                        if (jsonObject.has("vd") && !jsonObject.isNull("vd")) {
                                            if (jsonObject.getString("vd").equals("1")) {
                                                editor.putBoolean(ZeoAppContext.isVAD, true);
                                            } else if (jsonObject.getString("vd").equals("0")) {
                                                editor.putBoolean(ZeoAppContext.isVAD, false);
                                            }
                                        }

                                        // Short form of the STUN switch, following the same
                                        // "1"/"0" rule as vd.
                                        if (jsonObject.has("st") && !jsonObject.isNull("st")) {

                                            if (jsonObject.getString("st").equals("1")) {
                                                editor.putBoolean(ZeoAppContext.isSTUN, true);
                                            } else if (jsonObject.getString("st").equals("0")) {
                                                editor.putBoolean(ZeoAppContext.isSTUN, false);
                                            }
                                        }

                                        // uptime and tptime repeat values and tcpptime under short
                                        // keys and, being applied later, replace them. The same
                                        // split rules and failure cases apply.
                                        if (jsonObject.has("uptime") && !jsonObject.isNull("uptime")) {
                                            String[] valueArray = jsonObject.getString("uptime").split(",");
                                            editor.putString(ZeoAppContext.PREF_PTIME_FROM_OMS, valueArray[0] + "," + valueArray[1]);
                                        }

                                        if (jsonObject.has("tptime") && !jsonObject.isNull("tptime")) {
                                            String[] valueArray = jsonObject.getString("tptime").split(",");
                                            editor.putInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, Integer.parseInt(valueArray[0]));
                                            editor.putInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, Integer.parseInt(valueArray[1]));
                                        }

                                        if (jsonObject.has("tsc") && !jsonObject.isNull("tsc")) {
                                            String counter = jsonObject.getString("tsc");
                                            editor.putInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, Integer.parseInt(counter));
                                        }

                                        if (jsonObject.has("tpc") && !jsonObject.isNull("tpc")) {
                                            String counter = jsonObject.getString("tpc");
                                            editor.putInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, Integer.parseInt(counter));
                                        }

                                        if (jsonObject.has("spc") && !jsonObject.isNull("spc")) {
                                            String counter = jsonObject.getString("spc");
                                            editor.putInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, Integer.parseInt(counter));
                                        }

                                        if (jsonObject.has("upc") && !jsonObject.isNull("upc")) {
                                            String counter = jsonObject.getString("upc");
                                            editor.putInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, Integer.parseInt(counter));
                                        }

                                        // Passing null to putString removes the key, so an absent
                                        // sb clears any shadow billing JSON saved before.
                                        if (jsonObject.has("sb") && !jsonObject.isNull("sb")) {
                                            editor.putString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, jsonObject.getString("sb"));
                                        } else {
                                            editor.putString(ZeoAppContext.PREF_SHADOW_BILLING_JSON, null);
                                        }

                                        boolean isEnableKibanaLog = true; // true-allow off-false
                                        // Follows the same default-on rule as gdns: only an exact
                                        // "false" disables it.
                                        if (jsonObject.has("klog") && !jsonObject.isNull("klog")
                                                && jsonObject.getString("klog").equals("false")) {
                                            isEnableKibanaLog = false;
                                        }
                                        editor.putBoolean(ZeoAppContext.PREF_OFF_KEBANA_LOG, isEnableKibanaLog);
                                        // Second commit saves all optional settings together. None
                                        // of them is persisted unless every step since the first
                                        // commit succeeded.
                                        editor.commit();

                                        try {
                                            // Records the raw reply against sessionId at
                                            // logLvl[0]. A logging failure is ignored so it cannot
                                            // block the hand-over.
                                            SessionLogUtils.updateFetchRequestDetails(response, SessionLogUtils.logLvl[0], SessionLogUtils.mType[0], sessionId);
                                        } catch (Exception e) {

                                        }
                                    }

                                } catch (Exception e) {
                                }

                                if (progressDialog.isShowing() && progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                // This point is reached whether or not the parsing above
                                // succeeded, because that catch is empty. The screen closes and
                                // MainActivity starts even after a malformed reply.
                                thisStartActivity.finish();
                                Intent i = new Intent(thisStartActivity, MainActivity.class);
                                thisStartActivity.startActivity(i);


                                break;

                            // Timeout is logged as code 408 at logLvl[1]. If a dialog exists,
                            // Helper.getfetchip is called, the dialog is closed and auto-login is
                            // cleared. The toast appears in every case.
                            case 3002:

                                try {
                                    SessionLogUtils.updateFetchRequestDetails("{\"code\":\"408\",\"reason\":\"timeout\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], sessionId);
                                } catch (Exception e) {
                                }

                                thisStartActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (thisStartActivity.progressDialog != null) {

                                            Helper.getfetchip(thisStartActivity);

                                            thisStartActivity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    thisStartActivity.progressDialog.dismiss();
                                                    SharedPreferences.Editor editor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
                                                    editor.putBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
                                                    editor.commit();

                                                }
                                            });

                                        }
                                        Toast.makeText(appContext, "Timeout !", Toast.LENGTH_SHORT).show();
                                    }
                                });

                                break;

                            // Invalid opcode is logged as code 500. The dialog is closed, but
                            // PREF_AUTO_LOGIN is left as it was.
                            case 3001:

                                try {
                                    SessionLogUtils.updateFetchRequestDetails("{\"code\":\"500\",\"reason\":\"invalid opcode\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], sessionId);
                                } catch (Exception e) {
                                }

                                thisStartActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {

                                        if (thisStartActivity.progressDialog != null) {
                                            thisStartActivity.runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {

                                                    thisStartActivity.progressDialog.dismiss();
                                                }
                                            });
                                        }
                                        Toast.makeText(appContext, "Invalid Opcode !", Toast.LENGTH_SHORT).show();

                                    }
                                });

                                break;

                            // Signal expired is only logged. The dialog, if showing, stays open.
                            case 520:
                                try {
                                    SessionLogUtils.updateFetchRequestDetails("{\"code\":\"520\",\"reason\":\"signal expired\"}", SessionLogUtils.logLvl[1], SessionLogUtils.mType[0], sessionId);
                                } catch (Exception e) {
                                }

                                break;

                            default:
                                break;
                        }
                    }
                }
            });
        }
    };

    /**
     * Fallback outbound lookup, used when getSMDNS reports an exception. It reads a
     * comma-separated server list from PREF_SM_FETCH_OUT, or the built-in default, turns it into
     * text with Utils.getByteArray and Utils.byteD, and picks one entry. It then asks the service
     * to query that entry with the encoded opcode, and the answer arrives as a SIG_TYPE_SMOUTBOUND
     * broadcast. It is called from the login worker thread, and sipService must already be bound.
     */
    public void callSmFetch(String opCode) {
        String encOpCode = Utils.formDohByteReq(opCode, getApplicationContext());
        // Starting value, kept if reading the preference throws. If only the later decoding fails,
        // result holds the undecoded stored text instead.
        String result = "203.0.113.1:124";
        try {
            result = ZeoAppContext.context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_SM_FETCH_OUT", "{-18,-46,-95,-10,101,33,-126,60,-96,123,-82,109,0,37,-10,27,-92,27,98,-110,-126,24,91,-76,-97,-51,96,25,-96,-89,62,113,-43,41,-89,-70,-79,-95,-32,14,124,-29,11,26,-77,85,109,-78,-4,-60,-10,109,-99,-70,-111,30,-18,-94,59,-98,3,19,37,-106}".trim());
            result = Utils.byteD(Utils.getByteArray(result), ZeoAppContext.context);
            List<String> items = new ArrayList<>(Arrays.asList(result.split(",")));
            /**
             * Fetch random Ip if input has more than one ip
             */
            if (items.size() == 1) {
                // A single entry is used as is, untrimmed. With several entries, an index comes
                // from Helper.generateRandom(0, size - 1), and that entry is trimmed and stripped
                // of spaces; for example, "a, b, c" yields one of a, b or c.
                result = items.get(0);
            } else {
                result = items.get(Helper.generateRandom(0, items.size() - 1)).trim().replace(" ", "");
            }

        } catch (Exception ce) {
        }

        try {
            if (SettingsActivity.enableLogger) {
                String logMessage = "base64  : " + encOpCode;
            }
            // Only RemoteException is caught here, so any other failure propagates up to the login
            // thread's catch.
            sipService.fetchSmOut(result, encOpCode);

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the JSON array from getSMDNS. It stores the first element as the outbound host when
     * that element is a valid IP, then starts onUDPFetchClick on the UI thread. login only calls
     * it after checking the same condition; a non-IP first element would leave PREF_DOH_OUTBOUND
     * as login reset it, empty.
     */
    public void delay(final JSONArray array) {
        if (array.length() >= 1) {
            try {
                if (Helper.validateIpAddress.matcher(array.get(0).toString().trim()).matches()) {
                    ZeoAppContext.PREF_DOH_OUTBOUND = array.get(0).toString().trim();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        thisStartActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Handler is created inside runOnUiThread so it binds to the main looper; a
                // plain new Handler() on the worker thread would throw, since that thread has no
                // looper. The 1 ms delay queues onUDPFetchClick, which reads views and the dialog,
                // as a later main-thread task.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                onUDPFetchClick();
                            }
                        },
                        1);
            }
        });

    }

    public void ipInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Placeholder used only when no NAT IP is stored. In that case the refresh
                    // happens anyway, because getNatIp() is null.
                    String natIP = "127.0.0.1";
                    if (ZeoAppContext.user_profile.getNatIp() != null) {
                        natIP = Utils.getNat().trim();
                    }
                    if (ZeoAppContext.user_profile.getNatIp() == null || !natIP.equals(ZeoAppContext.user_profile.getNatIp().trim())) {
                        ZeoAppContext.user_profile.setAsnInfo(Utils.getIpInfo());
                    }
                } catch (Exception ex) {

                }
            }
        }).start();
    }

    /**
     * Click handler for the login button; onRequestPermissionsResult also calls it with null, and
     * v is never read. The checks run in order: empty opcode, then empty username or password,
     * then runtime permissions, and only then the network lookup. Both the permission-pending
     * branch and the main branch save the entries under the same keys.
     */
    public void login(View v) {

        if (opcodeInput.getText().toString().equals("")) {
            new AlertDialog.Builder(StartActivity.this).setTitle("Info")
                    .setMessage("Please enter opcode !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();


        } else if (usernameInput.getText().toString().equals("") || passwordInput.getText().toString().equals("")) {


            new AlertDialog.Builder(StartActivity.this).setTitle("Info")
                    .setMessage("Please enter credentials !")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).create().show();


        } else if (!Helper.checkAndRequestPermissions(appContext, thisStartActivity)) {

            // Permissions are still pending: only store the entered credentials
            SharedPreferences.Editor editor = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).edit();
            // Stored forms: the opcode gets OPCODE_PREFIX and is trimmed, and the username gets
            // OTP_PREFIX with spaces removed. The phone number is the same as the username but is
            // trimmed first. The password and display name only lose their spaces.
            editor.putString("PREF_OPCODE", SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());
            editor.putString("PREF_USER_NAME", SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().replace(" ", ""));
            editor.putString("PREF_USER_PASSWORD", passwordInput.getText().toString().replace(" ", ""));
            editor.putString(ZeoAppContext.PREF_phNo, SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().trim().replace(" ", ""));
            editor.putString(ZeoAppContext.PREF_DISP_NAME, displayNameInput.getText().toString().replace(" ", ""));
            editor.commit();

        } else {

            // The dialog stays up until it is dismissed by a receiver case, the 5 s invalid-opcode
            // timer, the offline check, a failed lookup, or onPause.
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle(getResources().getString(R.string.app_name));
            progressDialog.setMessage("Please wait loading...");
            progressDialog.show();

            SettingsActivity.loginusing = 0;
            SharedPreferences sharedPref = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("PREF_OPCODE", SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());
            editor.putString("PREF_USER_NAME", SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().replace(" ", ""));
            editor.putString("PREF_USER_PASSWORD", passwordInput.getText().toString().replace(" ", ""));
            editor.putString(ZeoAppContext.PREF_phNo, SettingsActivity.OTP_PREFIX + usernameInput.getText().toString().trim().replace(" ", ""));
            editor.putString(ZeoAppContext.PREF_DISP_NAME, displayNameInput.getText().toString().replace(" ", ""));
            editor.commit();

            // The static user and pass take the raw text, without the prefix or space removal
            // applied to the saved preferences.
            user = usernameInput.getText().toString();
            pass = passwordInput.getText().toString();
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
            Helper.checkNetworkStatus(appContext);
            // Opcodes of 7 or more characters are rejected locally, with no network call. After
            // 5000 ms the dialog is closed and a toast is shown. For example, "1234567" is
            // rejected, while "123456" goes on to the lookup.
            if (opcodeInput.getText().toString().length() >= 7) {

                // This new Handler() binds to the main looper because login runs on the UI thread,
                // so the runnable can show the toast directly.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if (thisStartActivity.progressDialog != null) {
                                    thisStartActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            thisStartActivity.progressDialog.dismiss();
                                        }
                                    });
                                }
                                Toast.makeText(appContext, "Invalid Opcode !!", Toast.LENGTH_SHORT).show();
                            }
                        },
                        5000);
            } else if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {

                // Utils.getSMDNS is called synchronously and returns its answer, so the whole
                // lookup runs off the UI thread.
                new Thread(new Runnable() {
                    // Kept as a field of the runnable rather than a local so the nested UI
                    // runnable can read it after it is reassigned. Anonymous classes can only
                    // capture effectively final locals.
                    public JSONArray resultArray = new JSONArray();

                    @Override
                    public void run() {

                        try {
                            // Cleared first so an outbound from a previous attempt is not reused
                            // if this lookup yields no address.
                            ZeoAppContext.PREF_DOH_OUTBOUND = "";

                            String dns = Utils.getSMDNS(thisStartActivity, SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim(), usernameInput.getText().toString().replace(" ", "").trim(), 0, false);

                            // Non-JSON output is replaced by ["invalid"]. That text then parses,
                            // fails the IP check, and shows "invalid" as the toast.
                            if (!Helper.isJSONValid(dns)) {
                                dns = "[\"invalid\"]";
                            }
                            if (SettingsActivity.enableLogger) {
                                String logMessage = "result " + dns;
                            }

                            // Invalid text was already replaced above, so only valid JSON that
                            // mentions "exception" reaches the callSmFetch fallback. That path's
                            // result comes back through the receiver.
                            if (dns.contains("exception")) {

                                callSmFetch(SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());
                            } else {
                                resultArray = new JSONArray(dns.trim());


                                if (resultArray.length() >= 1 && Helper.validateIpAddress.matcher(resultArray.get(0).toString().trim()).matches()) {
                                    delay(resultArray);
                                } else {
                                    thisStartActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (thisStartActivity.progressDialog != null) {
                                                thisStartActivity.runOnUiThread(new Runnable() {

                                                    @Override
                                                    public void run() {

                                                        thisStartActivity.progressDialog.dismiss();
                                                    }
                                                });
                                            }
                                            try {
                                                Toast.makeText(appContext, resultArray.get(0).toString(), Toast.LENGTH_SHORT).show();
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            }
                        } catch (Exception e) {
                            // A failure here, such as a JSON parse error, is only printed. The
                            // dialog stays open until onPause or a later event closes it.
                            e.printStackTrace();
                        }

                    }
                }).start();
            } else {
                // If the device is offline at tap time, the dialog made above is closed at once.
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Connects this screen to SipService. Binding is requested in onCreate with BIND_AUTO_CREATE,
     * so the service is created if needed.
     */
    public ServiceConnection sipServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Wraps the raw binder in the AIDL proxy, then calls init and checkActiveCall before
            // the flag is raised. As a result, onUDPFetchClick only sees serviceBound true after
            // init was attempted.
            sipService = ISipServiceInterface.Stub.asInterface(service);
            try {
                sipService.init();
                sipService.checkActiveCall();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            serviceBound = true;
        }

        // Called when the service's process goes away. Clearing both fields makes onUDPFetchClick
        // stop instead of calling a dead proxy.
        public void onServiceDisconnected(ComponentName className) {
            logger.i("Sip service for home activity disconnected");
            sipService = null;
            serviceBound = false;
        }
    };

    /**
     * Sets the static contexts and self reference first, because the receiver, callSmFetch and the
     * background threads read them. It then binds SipService and registers the receiver for the
     * start broadcast action, not exported to other apps. Next it loads saved credentials,
     * pre-fills the form, and goes straight to MainActivity when auto-login survives the version
     * check. ipInfo is started last, even when the screen is already finishing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.startactivity);

        appContext = getApplicationContext();

        thisStartActivity = this;

        ZeoAppContext.context = getApplicationContext();

        // --- to initialize log true///false
        SettingsActivity.enableLogger = BuildConfig.log;

        // Creates the shared profile only once, so ipInfo and later screens find an object to
        // update.
        if (ZeoAppContext.user_profile == null) {
            ZeoAppContext.user_profile = UserProfile.getDataObjectInstance();
        }

        sipServiceIntent = new Intent(this, SipService.class);
        bindService(sipServiceIntent, sipServiceConnection, Context.BIND_AUTO_CREATE);
        ContextCompat.registerReceiver(this, startActivityReceiver, new IntentFilter("com.candyfonepluss.ua.startreceiver"), ContextCompat.RECEIVER_NOT_EXPORTED);
        opcodeInput = findViewById(R.id.opcode);

        usernameInput = findViewById(R.id.username);
        passwordInput = findViewById(R.id.password);
        displayNameInput = findViewById(R.id.dispName);
        showpassword = findViewById(R.id.showpassword);


        prefs = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        boolean isAlreadyLoggedIn = prefs.getBoolean(ZeoAppContext.PREF_ALREADY_LOGGED, false);
        autoLogin = prefs.getBoolean(ZeoAppContext.PREF_AUTO_LOGIN, false);
        user = prefs.getString("PREF_USER_NAME", "");
        pass = prefs.getString("PREF_USER_PASSWORD", "");
        opcodeVal = prefs.getString("PREF_OPCODE", null);
        phNo = prefs.getString(ZeoAppContext.PREF_phNo, "");

        try {
            // Logger setup failures are ignored so they cannot stop the screen from opening.
            KIbanaLogger kibanaLogger = LogFactory.getLogger(AppContextProvider.appContext);
            kibanaLogger.init(R.array.test);
        } catch (Exception e) {

        }

        showpassword.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                // When checked, only the password variation flag is set, without TYPE_CLASS_TEXT.
                // When unchecked, TYPE_CLASS_TEXT is set together with the password variation.
                if (isChecked) {

                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

                } else {

                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT
                            | InputType.TYPE_TEXT_VARIATION_PASSWORD);

                }

            }
        });
        updateVersion = prefs.getString(ZeoAppContext.DO_SOMETHING_IN_UPDATE, "34");
        try {
            // Turns auto-login off for stored versions of 34 or lower, including the default "34"
            // when nothing was saved. A non-numeric value throws, is ignored, and leaves autoLogin
            // as read.
            if (Integer.parseInt(updateVersion) <= 34) {
                autoLogin = false;

            }


        } catch (Exception e) {
        }


        // Pre-fills the form only when an opcode was saved and the stored username is not empty.
        // The first three characters of the opcode are dropped before display, and every
        // occurrence of OTP_PREFIX is removed from the username.
        if (opcodeVal != null && !user.equals("")) {
            opcodeInput.setText(opcodeVal.substring(3, opcodeVal.length()));
            user = user.replace(SettingsActivity.OTP_PREFIX, "");
            usernameInput.setText(user);
            passwordInput.setText(pass);
        }


        // Auto-login skips the form: this screen finishes and MainActivity starts, so pressing
        // back in MainActivity does not return here.
        if (autoLogin) {

            thisStartActivity.finish();
            Intent i = new Intent(thisStartActivity, MainActivity.class);
            thisStartActivity.startActivity(i);
        }


        ipInfo();
    }

    /**
     * Requests RECORD_AUDIO with request code 1 on API 23 and above, when it is not yet granted.
     * onRequestPermissionsResult only acts on request code 106.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }

        }

    }


    /**
     * Closes the dialog, then releases the binding and the receiver. Either call can throw, for
     * example when it was never registered. The catch keeps onDestroy going, though serviceBound
     * is then left unchanged.
     */
    @Override
    public void onDestroy() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        try {
            unbindService(sipServiceConnection);
            unregisterReceiver(startActivityReceiver);
            serviceBound = false;
        } catch (Exception e) {
        }

        super.onDestroy();

    }

    /**
     * Closes the dialog whenever the screen leaves the foreground. A pending fetch can still
     * finish later and start MainActivity through the receiver.
     */
    @Override
    public void onPause() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    /**
     * finishAffinity closes this activity and every activity below it in the task that shares its
     * affinity, so back leaves the app's stack rather than just this screen.
     */
    @Override
    public void onBackPressed() {
        //Handle the back button
        finish();
        StartActivity.this.finishAffinity();
        super.onBackPressed();

    }

    /**
     * Second step of the login flow, run on the UI thread by delay or by the SIG_TYPE_SMOUTBOUND
     * branch of the receiver. With a connected network and a bound service, it records a session
     * log entry and asks SipService to fetch the opcode from PREF_DOH_OUTBOUND. The reply arrives
     * as a SIG_TYPE_FTECH broadcast. It assumes login already created progressDialog, since every
     * failure path dismisses it.
     */
    public void onUDPFetchClick() {

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable()) {

            try {

                String outbound = ZeoAppContext.PREF_DOH_OUTBOUND;
                if (SettingsActivity.enableLogger) {
                    String logMessage = "--- " + outbound;
                }


                // Without a bound service the fetch is dropped silently: the dialog closes and no
                // message is shown.
                if (!serviceBound) {
                    progressDialog.dismiss();
                    return;
                }

                try {
                    // The request summary holds op as the prefixed opcode, ip as the outbound with
                    // spaces removed, and bd fixed at 38. The returned sessionId is set before
                    // fetchOpcode so the receiver's log updates refer to this request.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("op", SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());
                    jsonObject.put("ip", outbound.trim().replace(" ", ""));
                    jsonObject.put("bd", 38);

                    sessionId = SessionLogUtils.insertSessionRequestDetails(SessionLogUtils.mType[0], jsonObject.toString());

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The opcode is read again from the input field, so editing it while the lookup
                // runs changes what is fetched.
                sipService.fetchOpcode(outbound, SettingsActivity.OPCODE_PREFIX + opcodeInput.getText().toString().trim());


            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {

            // When offline, the dialog closes and the same connection message as in login is
            // shown.
            progressDialog.dismiss();
            Toast.makeText(getApplicationContext(), "Please Check your Internet Connection", Toast.LENGTH_SHORT).show();


        }
    }

    /**
     * Handles only request code 106, which covers contacts, audio and phone-state permissions. If
     * all three are now granted, saved credentials send the user to MainActivity; otherwise
     * login(null) retries with the form. The per-permission results then decide whether to explain
     * and ask again or point the user to the settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 106: {
                // Each permission starts as granted, so one missing from the results array does
                // not count as denied.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                // Initialize the map with the requested permissions
                perms.put(Manifest.permission.READ_CONTACTS, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);

                // Checks the live grant state, not grantResults. On API levels below 23 this block
                // is skipped.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                        && checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {

                    // opcodeVal comes from onCreate, so credentials entered on this visit while
                    // permissions were pending are not seen here. In that case the login(null)
                    // branch re-reads the form instead.
                    if (opcodeVal != null && user != null && pass != null && !user.trim().equals("") && !pass.trim().equals("")) {

                        StartActivity.this.finish();
                        Intent i = new Intent(StartActivity.this, MainActivity.class);
                        StartActivity.this.startActivity(i);
                    } else {
                        login(null);
                    }

                }


                // An empty grantResults, which the platform delivers when the request is
                // interrupted, skips all further handling.
                if (grantResults.length > 0) {
                    // Fill with actual results from user
                    for (int i = 0; i < permissions.length; i++) {
                        perms.put(permissions[i], grantResults[i]);
                    }
                    // Check for permissions
                    if (perms.get(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                            || perms.get(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED || perms.get(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                        // Check for ActivityCompat.shouldShowRequestPermissionRationale
                        if (ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, Manifest.permission.READ_CONTACTS) || ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, Manifest.permission.RECORD_AUDIO) || ActivityCompat.shouldShowRequestPermissionRationale(StartActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            //Show Information about why you need the permission
                            showDialogOK("Contacts,Audio,PhoneState Permission required for this app", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // OK asks again through Helper.checkAndRequestPermissions.
                                    // Cancel does nothing and leaves the user on the form.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Helper.checkAndRequestPermissions(appContext, thisStartActivity);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:

                                            break;
                                    }
                                }
                            });
                        } else {
                            //permission is denied (and never ask again is  checked)
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a two-button dialog that sends both OK and Cancel to the same listener, which tells
     * them apart by its which argument.
     */
    private void showDialogOK(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(StartActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show();
    }

}
