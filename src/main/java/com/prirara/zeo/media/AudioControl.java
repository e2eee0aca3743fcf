/*
 * Switches the device's audio routing for a call and undoes it afterwards, and offers static
 * helpers that report the active network type and the phone maker. setAudioMode stores the current
 * AudioManager mode in the static savedMode before it picks a call mode, and restoreAudioState
 * writes that mode back, so the two must be called in that order. savedMode is shared by every
 * instance. Bluetooth SCO work goes through the static Bluetooth helper, and failures there are
 * caught and logged here.
 */
package com.prirara.zeo.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.media.sslAudio.SSlAudio;
import com.prirara.zeo.utils.ZeoAppContext;

public class AudioControl {

    /**
     * Set by toggleBluetooth even when no headset is found; restoreAudioState reads it to decide
     * whether to turn SCO off through Bluetooth.
     */
    public boolean bluetoothEnabled = false;
    public Logger logger = LoggerFactory.getLogger(SSlAudio.class);

    /**
     * {@link android.media.AudioManager} mode saved by setAudioMode(), restored by restoreAudioState().
     */
    public static int savedMode;

    public AudioManager audioManager = null;

    public AudioControl(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * Wi-Fi wins over mobile data when both are up, and a link that is still connecting counts as
     * connected; with neither, the literal "noNetwork" is returned.
     */
    public static String checkNetworkStatus(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnectedOrConnecting()) {
            return ZeoAppContext.CONNECTED_TO_WIFI;
        } else if (mobileInfo != null && mobileInfo.isConnectedOrConnecting()) {
            return ZeoAppContext.CONNECTED_TO_DATA;
        } else {
            return "noNetwork";
        }
    }

    /**
     * Before any setAudioMode call, savedMode is 0, which is AudioManager.MODE_NORMAL, so that
     * mode is what gets restored.
     */
    public void restoreAudioState() {
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMode(savedMode);

        // SCO is stopped directly here whenever A2DP or SCO routing is on, whatever
        // bluetoothEnabled holds; any exception from these calls is ignored.
        if (audioManager.isBluetoothA2dpOn() || audioManager.isBluetoothScoOn()) {
            try {
                audioManager.setBluetoothScoOn(false);
                audioManager.stopBluetoothSco();
            } catch (Exception ignore) {
            }
        }

        try{
            // Bluetooth.isAvailable throws if Bluetooth.init found no adapter, so this block is
            // wrapped and such a failure is only logged.
            if (Bluetooth.isAvailable()
                    && Bluetooth.isSupported()
                    && bluetoothEnabled) {

                Bluetooth.enable(false);
            }
        }catch (Exception e){
            logger.e(e);
        }
    }

    public void setAudioMode() {
        savedMode = audioManager.getMode();

        boolean curSpeakerOn = audioManager.isSpeakerphoneOn();
        // Sony devices get MODE_IN_CALL; all other makers get MODE_IN_COMMUNICATION.
        if (isSONY()) {
            audioManager.setMode(AudioManager.MODE_IN_CALL);
        } else {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void toggleBluetooth(boolean onoff) {
        try{
            logger.e("Bluetooth status isAvailable:"+Bluetooth.isAvailable());
            logger.e("Bluetooth status isSupported:"+Bluetooth.isSupported());
            // The flag is recorded before the availability check, so it reflects the request even
            // when SCO is not actually started.
            bluetoothEnabled = onoff;
            if(Bluetooth.isAvailable()&&Bluetooth.isSupported())
                Bluetooth.enable(onoff);
        }catch (Exception e){
            logger.e(e);
        }
    }

    public void toggleSpeakerMode(boolean onoff) {
        logger.i("toggleSpeakerMode", "----"+onoff);
        audioManager.setSpeakerphoneOn(onoff);
    }

    /**
     * Matches the maker as a lowercase substring, so "LENOVO" and "Lenovo Mobile" both count; any
     * exception, such as a null maker string, yields false, and isSamsung and isSONY work the same
     * way.
     */
    public static boolean isLenova() {
        try {
            String s = Build.MANUFACTURER.toLowerCase();
            return s.indexOf("lenovo") != -1;
        } catch (Exception e) {

        }
        return false;
    }

    public static boolean isSamsung() {
        try {
            String s = Build.MANUFACTURER.toLowerCase();
            return s.indexOf("samsung") != -1;
        } catch (Exception e) {

        }
        return false;
    }

    public static boolean isSONY() {
        try {
            String s = Build.MANUFACTURER.toLowerCase();
            return s.indexOf("sony") != -1;
        } catch (Exception e) {

        }
        return false;
    }
}
