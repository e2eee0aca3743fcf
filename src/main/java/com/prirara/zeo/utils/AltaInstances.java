/*
 * Application subclass that installs MultiDex and sets logging limits while the base context is
 * attached, then on creation probes whether the device is rooted or an emulator. It stores the
 * results in static flags that other code can read.
 */
package com.prirara.zeo.utils;

import app.logging.debug.util.DebugLog;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import app.testlibrary.KLogConstants;

import com.scottyab.rootbeer.RootBeer;
import com.prirara.zeo.ui.generic.SettingsActivity;

import java.util.ArrayList;

public class AltaInstances extends Application {

    public static ArrayList<String> dnsArraylist = new ArrayList<>();

    /**
     * These flags are static, so any class can read them after onCreate; they stay false until
     * then.
     */
    public static boolean isRooted = false;
    public static boolean isEmulator = false;

    public RootBeer rootBeer;

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(

                this);
        // Caps logging at 5 sessions and 20 tables, set before onCreate runs.
        KLogConstants.setSessionLimit(5);
        KLogConstants.setTableLimit(20);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            rootBeer = new RootBeer(getApplicationContext());
            // This root check skips the BusyBox test.
            isRooted = rootBeer.isRootedWithoutBusyBoxCheck();
            isEmulator = Utils.checkEmulator(getApplicationContext());
        } catch (Exception ex) {
            // detection failures leave both flags false
        }

        if (SettingsActivity.enableLogger) {
            String log1 = DebugLog.newBuilder(" >>>>>>>>>  ").append(isEmulator).toString();
            log1 = ">>>>>>>>>   " + isRooted;
        }
    }


}
