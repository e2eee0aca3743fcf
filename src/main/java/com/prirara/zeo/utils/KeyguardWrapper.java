/*
 * Wraps the system keyguard service: getKeyguardManager builds a wrapper and fills its public
 * field from the context's KEYGUARD_SERVICE.
 */
package com.prirara.zeo.utils;

import android.app.KeyguardManager;
import android.content.Context;

/**
 * Holds the keyguard manager of the in-call screen.
 */
public class KeyguardWrapper {

    public KeyguardManager keyguardManager;

    public static KeyguardWrapper getKeyguardManager(Context context) {
        KeyguardWrapper wrapper = new KeyguardWrapper();
        wrapper.keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return wrapper;
    }
}
