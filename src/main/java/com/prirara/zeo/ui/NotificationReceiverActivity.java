/*
 * Ends the current call when the user taps the in-call notification. It removes that notification,
 * asks the SIP service held statically by SettingsActivity to hang up, and closes any open call
 * screen. It then opens MainActivity if one is alive, or StartActivity otherwise.
 */
package com.prirara.zeo.ui;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.ui.generic.SettingsActivity;

public class NotificationReceiverActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger log = LoggerFactory.getLogger(NotificationReceiverActivity.class);
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel("InCallNotification", 1);

        // A null service or any other failure lands in the second catch and is only logged, so the
        // screen switch below still runs.
        try {
            SettingsActivity.mainISipService.hangUp();
            Toast.makeText(getApplicationContext(), "Call Ended", Toast.LENGTH_SHORT).show();
        } catch (RemoteException e) {
            log.e(e);
        } catch (Exception e) {
            log.e(e);
        }
        Intent intent;

        if (CallLandingActivity.callLandingActivity != null) {
            CallLandingActivity.callLandingActivity.finish();
        }
        // A non-null static instance is taken to mean the main screen still exists; otherwise the
        // app starts again from StartActivity.
        if (MainActivity.mainActivity != null) {
            intent = new Intent(this, MainActivity.class);
        } else {
            intent = new Intent(this, StartActivity.class);
        }
        this.startActivity(intent);
        super.onCreate(savedInstanceState);
    }
}
