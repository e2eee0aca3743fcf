package com.prirara.zeo.ui.generic;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.ui.Fragment.CallHistoryFragment;

/**
 * Holds app-wide state in static fields that other screens read and write: the number to call and
 * where it came from, the SIP service handle, audio manager, volume boost settings, registration
 * error state, and string keys. The activity itself only calls super.onCreate. These values live
 * only as long as the process and nothing here saves them.
 */
public class SettingsActivity extends Activity {

    public static boolean callLandingScreen = false;
    /**
     * An empty string means no number is chosen; BaseActivity.landCall starts a call only when it
     * is non-empty, and the field must never be null.
     */
    public static String callingNumber = "";
    public static CallHistoryFragment callogFragment;
    /**
     * Set true by BaseActivity whenever a number is picked from a contact's phone list or passed
     * in directly.
     */
    public static boolean fromContacts = false;
    // OPCODE declarations
    public static String OPCODE_PREFIX = "222", OPCODE_VALUE = "op_val_";
    public static boolean RESET_OR_CALL_CLICKED = false;

    public static ISipServiceInterface mainISipService = null;

    public static String OTP_PREFIX = "";

    public static AudioManager am=null;
    public static int volumControlStream;
    public static int loginusing = 0;

    public static boolean registrationError = false;
    public static String registrationErrorReason = "";
    public static String UserAgent = "voip-a";
    public static String MIC_VOLUME="mic_volume";
    /**
     * Both boost factors start at 1.0 and both enable flags start false.
     */
    public static double volume_boost=1.0f;
    public static double spk_volume_boost=1.0f;
    public static boolean enable_mic_vol_boost=false;
    public static boolean enable_spk_vol_boost=false;
    public static String SPK_VOLUME="spk_volume";
    public static String Enable_mic_Vol_Booster="ena_vol_booster";
    public static String Enable_spk_Vol_Booster="ena_spk_booster";
    public static String ACTIONBAR_COLOR = "actionbar_color";
    public static String MENU_COLOR = "menu_color";
    public static String CALL_BUTTON_COLOR = "callbutton_color" ;
    public static String DIALPAD_COLOR = "dialpad_color";
    /**
     * UserProfile.toString prints its field summary only while this is true.
     */
    public static boolean enableLogger = true;
    public static final String weburllink="http://www.dialer.example/";
    public static final String supportmailid="support@dialer.example ";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
