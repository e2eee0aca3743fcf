/*
 * Static helpers shared across the app: a host:port pattern, JSON and permission checks, random
 * ports, and reads of the operator settings stored in user_acc_pref, which omsSetup hands to the
 * SIP service. It also runs a background DNS lookup and builds a letter avatar, a STUN request and
 * a list of installed apps that request the microphone. Several methods read
 * ZeoAppContext.context, so it must be set before they are called. One shared Random serves both
 * port numbers and STUN transaction ids.
 */
package com.prirara.zeo.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.R;
import com.prirara.zeo.media.AudioControl;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helper {

    /**
     * An IPv4 address with a port, "host:port".
     */
    public static final Pattern validateIpAddress = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|[01]?\\d?\\d):\\d{1,5}$");

    /**
     * The runtime permissions that checkAndRequestPermissions checks, in this order.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    /**
     * Shared by generateRandom and getStun.
     */
    public static Random random = new Random();

    public static boolean isJSONValid(String text) {
        // Text counts as JSON when it parses as an object or, failing that, as an array; a bare
        // value such as "5" gives false.
        try {
            new JSONObject(text);
        } catch (Exception e) {
            try {
                new JSONArray(text);
            } catch (Exception e1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A random number from min to max, both included.
     */
    public static int generateRandom(int min, int max) {
        // max - min + 1 must be positive for nextInt. For 20000 and 60000, nextInt(40001) gives 0
        // to 40000, so the result runs from 20000 to 60000; equal bounds return min.
        return min + random.nextInt(max - min + 1);
    }

    public static int getRandomPortNumber() {
        return generateRandom(20000, 60000);
    }

    /**
     * True when contacts, audio and phone state are granted; otherwise asks for the missing ones
     * with request code 106 and returns false.
     */
    public static boolean checkAndRequestPermissions(Context context, Activity activity) {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        // Only the missing permissions are requested, and the user's answer arrives later in the
        // activity's onRequestPermissionsResult with code 106.
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 106);
        return false;
    }

    public static String checkNetworkStatus(Context context) {
        return AudioControl.checkNetworkStatus(context);
    }

    public static String simOperatorNo(Context context) {
        // The SIM's MCC and MNC as one string, from TelephonyManager.
        return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
    }

    /**
     * The signalling transport stored from the operator settings: a plain mode, or a JSON object
     * with one mode per network label.
     */
    public static String signaling(String network) {
        // Reads "udp" when nothing is stored.
        String sig = ZeoAppContext.context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE)
                .getString(ZeoAppContext.PREF_SIGNALING, "udp");
        try {
            // For JSON text the value under network is returned, so {"wifi":"tcp"} with "wifi"
            // gives "tcp". A missing key, or a JSON array, throws JSONException and the raw stored
            // text is returned instead.
            if (isJSONValid(sig)) {
                return new JSONObject(sig).getString(network);
            }
        } catch (JSONException e) {
        }
        return sig;
    }

    /**
     * Hands the stored operator settings to the service, which keeps them in DataObject.
     */
    public static void omsSetup() throws RemoteException {
        SharedPreferences prefs = ZeoAppContext.context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        // Uses the Wi-Fi key when connected to Wi-Fi and the mobile-data key otherwise, each with
        // its own default.
        String mparam = checkNetworkStatus(ZeoAppContext.context).equals(ZeoAppContext.CONNECTED_TO_WIFI)
                ? prefs.getString(ZeoAppContext.PREF_NETWORK_MODE_WIFI, ZeoAppContext.NETWORK_MODE_WIFI_MPARAM)
                : prefs.getString(ZeoAppContext.PREF_NETWORK_MODE_DATA, ZeoAppContext.NETWORK_MODE_DATA_MPARAM);
        String dbver = prefs.getString(ZeoAppContext.PREF_OMS_DB_VERSION, "");
        ZeoAppContext.user_profile.setDbv(dbver);
        // Needs SettingsActivity.mainISipService to be bound, and a RemoteException reaches the
        // caller. Each preference falls back to the default beside it, and the tenth argument is
        // fixed at 50.
        SettingsActivity.mainISipService.loadSettings(mparam,
                prefs.getString(ZeoAppContext.PREF_PTIME_FROM_OMS, "10,14"),
                prefs.getInt(ZeoAppContext.PREF_OMS_UDP_NEW_PORT_COUNT, 60),
                prefs.getInt(ZeoAppContext.PREF_OMS_UDPSP_NEW_PORT_COUNT, 50),
                prefs.getInt(ZeoAppContext.PREF_SSL_PTIME_FROM_OMS, 10),
                prefs.getInt(ZeoAppContext.PREF_OMS_SSL_SOCk_INCREMENT, 5),
                prefs.getInt(ZeoAppContext.PREF_OMS_SSL_NEW_PORT_COUNT, 100),
                prefs.getInt(ZeoAppContext.PREF_TCP_PTIME_FROM_OMS, 10),
                prefs.getInt(ZeoAppContext.PREF_OMS_TCP_SOCk_INCREMENT, 1),
                50,
                prefs.getBoolean(ZeoAppContext.isSTUN, false),
                simOperatorNo(ZeoAppContext.context),
                dbver,
                prefs.getBoolean(ZeoAppContext.isVAD, false),
                prefs.getBoolean(ZeoAppContext.PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_, false),
                prefs.getInt(ZeoAppContext.PREF_OMS_STUN_SEND_COUNT, 300),
                prefs.getString(ZeoAppContext.PREF_OPTIONS_CTRL, ""));
    }

    /**
     * Looks the stored opcode up again in the background, keeping the addresses found in
     * AltaInstances.dnsArraylist.
     */
    public static void getfetchip(final Activity activity) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String opcode = activity.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getString("PREF_OPCODE", "");
                String dns = Utils.getSMDNS(activity, opcode, "", 0, false);
                // Cleared before parsing, so a reply that is not a JSON array leaves the list
                // empty.
                AltaInstances.dnsArraylist.clear();
                try {
                    JSONArray addresses = new JSONArray(dns);
                    for (int i = 0; i < addresses.length(); i++) {
                        AltaInstances.dnsArraylist.add(addresses.getString(i));
                    }
                } catch (JSONException e) {
                }
            }
        }).start();
    }

    public static int getActionBarHeaderColor() {
        return ZeoAppContext.context.getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE).getInt(SettingsActivity.ACTIONBAR_COLOR,
                ZeoAppContext.context.getResources().getColor(R.color.actionbar_color));
    }

    /**
     * A round picture holding the name's first letter.
     */
    public static Bitmap getContactLetter(Context context, String name) {
        // Draws on a 96 by 96 bitmap: the circle at centre (48,48) with radius 48 fills it. The
        // 48-size letter is centred at x 48 on a baseline at y 64, which sets it near mid-height.
        Bitmap bitmap = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(context.getResources().getColor(R.color.actionbar_color));
        canvas.drawCircle(48, 48, 48, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(48);
        paint.setTextAlign(Paint.Align.CENTER);
        // An empty name shows "?"; otherwise the first character is shown upper-cased.
        canvas.drawText(name.isEmpty() ? "?" : name.substring(0, 1).toUpperCase(), 48, 64, paint);
        return bitmap;
    }

    /**
     * A STUN binding request (RFC 5389): type, zero length, magic cookie and a random transaction id.
     */
    public static byte[] getStun() {
        byte[] stun = new byte[20];
        // Bytes 0-1 hold type 0x0001 (Binding Request), bytes 2-3 the zero length, bytes 4-7 the
        // magic cookie 0x2112A442, and bytes 8-19 the random transaction id.
        stun[1] = 0x01;
        stun[4] = 0x21;
        stun[5] = 0x12;
        stun[6] = (byte) 0xA4;
        stun[7] = 0x42;
        byte[] transactionId = new byte[12];
        random.nextBytes(transactionId);
        System.arraycopy(transactionId, 0, stun, 8, 12);
        return stun;
    }

    /**
     * The installed apps that ask for the microphone, any of which may hold it.
     */
    public static List<String> iterateInstalledApps() {
        List<String> micApps = new ArrayList<>();
        PackageManager packageManager = ZeoAppContext.context.getPackageManager();
        // requestedPermissions is null for a package that requests none, so those packages are
        // skipped.
        for (PackageInfo info : packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)) {
            if (info.requestedPermissions != null
                    && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.RECORD_AUDIO)) {
                micApps.add(info.packageName);
            }
        }
        return micApps;
    }
}
