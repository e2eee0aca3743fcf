/*
 * Static fields shared by the whole process, which any class can read or overwrite: the app
 * context, the user profile, the balance text, the register source and the outbound found by the
 * lookup. The rest are constants, namely the broadcast signal type codes, the network type names,
 * the media mode strings and the preference key names, where each key string equals its field
 * name.
 */
package com.prirara.zeo.utils;

import android.content.Context;

import com.prirara.zeo.ui.generic.UserProfile;

/**
 * Process-wide values and the names of the settings kept in the "user_acc_pref" preferences.
 */
public class ZeoAppContext {

    /**
     * Null until some other code assigns it; nothing in this class sets it.
     */
    public static Context context;
    public static UserProfile user_profile;
    /**
     * Starts as an empty string, not null, before any balance is known.
     */
    public static String local_balance = "";
    public static String REGISTER_FROM = "REG_WIFI";
    /**
     * The outbound (host:port) found by the opcode lookup, before it is stored.
     */
    public static String PREF_DOH_OUTBOUND = "";

    // signal types of the service's broadcasts
    public static final int SIG_TYPE_REGISTER = 1;
    /**
     * The signal type codes run from 1 to 5 with no repeats, so a receiver can tell the broadcasts
     * apart by this value alone.
     */
    public static final int SIG_TYPE_INVITE = 2;
    public static final int SIG_TYPE_FTECH = 3;
    public static final int SIG_TYPE_BALANCE = 4;
    public static final int SIG_TYPE_SMOUTBOUND = 5;

    /**
     * The connection type names are short lower-case values, compared as plain strings.
     */
    public static final String CONNECTED_TO_WIFI = "wifi";
    public static final String CONNECTED_TO_DATA = "data";

    // media modes (first field of mparam); the skip-copy names are looked for inside mparam
    public static final String UDP_SKIP_COPY = "usc";
    public static final String UDP_SKIP_COPY_PKTSEQ = "uscs";
    /**
     * The Wi-Fi and data defaults are the same colon-separated string, so the network type alone
     * does not change the media parameters.
     */
    public static final String NETWORK_MODE_WIFI_MPARAM = "udp:001:nnarsg:16:251";
    public static final String NETWORK_MODE_DATA_MPARAM = "udp:001:nnarsg:16:251";

    // preference keys
    public static final String PREF_ALREADY_LOGGED = "PREF_ALREADY_LOGGED";
    public static final String PREF_AUTO_LOGIN = "PREF_AUTO_LOGIN";
    public static final String PREF_DISP_NAME = "PREF_DISP_NAME";
    public static final String PREF_phNo = "PREF_phNo";
    public static final String DO_SOMETHING_IN_UPDATE = "DO_SOMETHING_IN_UPDATE";
    public static final String PREF_OMS_DB_VERSION = "PREF_OMS_DB_VERSION";
    public static final String PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_ = "PREF_ENABLE_ALTDP_FOR_DUAL_AUDIO_";
    public static final String PREF_NETWORK_MODE_WIFI = "PREF_NETWORK_MODE_WIFI";
    public static final String PREF_NETWORK_MODE_DATA = "PREF_NETWORK_MODE_DATA";
    public static final String PREF_PTIME_FROM_OMS = "PREF_PTIME_FROM_OMS";
    public static final String PREF_SSL_PTIME_FROM_OMS = "PREF_SSL_PTIME_FROM_OMS";
    public static final String PREF_TCP_PTIME_FROM_OMS = "PREF_TCP_PTIME_FROM_OMS";
    public static final String isVAD = "isVAD";
    public static final String isSTUN = "isSTUN";
    public static final String PREF_SIGNALING = "PREF_SIGNALING";
    /**
     * The socket increment and port count keys hold separate values for the SSL, TCP and UDP
     * paths.
     */
    public static final String PREF_OMS_SSL_SOCk_INCREMENT = "PREF_OMS_SSL_SOCk_INCREMENT";
    public static final String PREF_OMS_TCP_SOCk_INCREMENT = "PREF_OMS_TCP_SOCk_INCREMENT";
    public static final String PREF_OMS_UDPSP_NEW_PORT_COUNT = "PREF_OMS_UDPSP_NEW_PORT_COUNT";
    public static final String PREF_OMS_SSL_NEW_PORT_COUNT = "PREF_OMS_SSL_NEW_PORT_COUNT";
    public static final String PREF_OMS_UDP_NEW_PORT_COUNT = "PREF_OMS_UDP_NEW_PORT_COUNT";
    public static final String PREF_OMS_STUN_SEND_COUNT = "PREF_OMS_STUN_SEND_COUNT";
    public static final String PREF_OPTIONS_CTRL = "PREF_OPTIONS_CTRL";
    public static final String PREF_OFF_GDNS_LOG = "PREF_OFF_GDNS_LOG";
    public static final String PREF_SHADOW_BILLING_JSON = "PREF_SHADOW_BILLING_JSON";
    /**
     * SessionLogUtils.sendSessionLog reads this key with a default of true, and a true or missing
     * value lets the upload run, so only false stops it.
     */
    public static final String PREF_OFF_KEBANA_LOG = "PREF_OFF_KEBANA_LOG";
}
