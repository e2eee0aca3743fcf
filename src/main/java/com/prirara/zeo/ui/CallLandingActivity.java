/*
 * Shows one outgoing call. onCreate binds to SipService and registers for the in-call broadcast;
 * once the service connects, it dials callingNumber unless a call is already active. Status
 * broadcasts update the status text, record when the call first connected and close the screen on
 * 3026, and onDestroy then writes a call-log row if this screen dialed. The proximity sensor,
 * listened to between onStart and onStop, drives a proximity wake lock and dims the window while
 * the phone is near.
 */
package com.prirara.zeo.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.prirara.zeo.R;
import com.prirara.zeo.db.CallLogHelper;
import com.prirara.zeo.logger.Logger;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.KeyguardWrapper;
import com.prirara.zeo.utils.ZeoAppContext;

public class CallLandingActivity extends AppCompatActivity implements SensorEventListener {

    /**
     * Points at the live screen between onCreate and onDestroy and is null otherwise.
     */
    public static CallLandingActivity callLandingActivity;
    /**
     * The number this screen calls, when the call connected (0 until then), and whether this
     * screen placed it.
     */
    public String callingNumber = SettingsActivity.callingNumber;
    public long connectedTime = 0;
    public boolean dialed = false;

    public ISipServiceInterface sipService;
    public PowerManager.WakeLock wakeLock;
    public KeyguardWrapper keyguardManager;
    public SensorManager sensorManager;
    public Sensor proximitySensor;
    /**
     * Set in onStart so that the first reading after registering is dropped.
     */
    public boolean skipNextSensorEvent;
    public Logger log = LoggerFactory.getLogger(CallLandingActivity.class);

    public boolean serviceBound = false;
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.i("Sip service for incall activity disconnected");
            sipService = null;
            serviceBound = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            log.i("Sip service for incall activity connected");
            sipService = ISipServiceInterface.Stub.asInterface(service);
            try {
                // init runs on every bind, before anything else is asked of the service.
                sipService.init();
                // A screen reopened for the live call does not dial again.
                if (!sipService.isActiveCall()) {
                    sipService.makeCall(callingNumber);
                    dialed = true;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Set even when the calls above failed.
            serviceBound = true;
        }
    };

    private void updateUIStatus(String status) {
        // Touches a view, so callers off the main thread go through runOnUiThread, as the receiver
        // does.
        TextView callView = findViewById(R.id.callStatusView);
        callView.setText(status);
    }

    public static void setStatusText(CallLandingActivity inCallActivity, String value) {
        inCallActivity.updateUIStatus(value);
    }

    public void onEndBtnClick(View view) {
        try {
            // With no bound service the screen just closes; a RemoteException from hangUp leaves
            // it open.
            if (sipService != null) sipService.hangUp();
            finish();

        } catch (RemoteException e) {
            log.e(e);
        }
    }

    /**
     * Back does nothing here; the End button and a 3026 broadcast are the ones that call finish.
     */
    @Override
    public void onBackPressed() {
    }

    public void onBluetoothClick(View view) {
        try {
            // The argument is false on every click.
            sipService.toggleBluetooth(false);
        } catch (RemoteException e) {
            log.e(e);
        }
    }

    public void onSpeakerPhone(View view) {
        try {
            // The argument is true on every click.
            sipService.speakerPhone(true);
        } catch (RemoteException e) {
            log.e(e);
        }
    }

    public final BroadcastReceiver inCallActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Posted to the UI thread because the handler updates the status view.
            CallLandingActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The text first reads "BroadCast" and is replaced below only for INVITE
                    // signals.
                    CallLandingActivity.setStatusText(CallLandingActivity.this, "BroadCast");
                    // An extra that is absent reads as -1 (or null for the reason), which matches
                    // none of the cases below.
                    int signal_status = intent.getIntExtra("sig_status", -1);
                    String msg = intent.getStringExtra("sig_reason");
                    int signal_type = intent.getIntExtra("Signal_type", -1);
                    int call_status_code = intent.getIntExtra("SIG_CALL_STATUS", -1);

                    // Only the first 3015 sets the time, so a repeated Connected does not shorten
                    // the spoken time logged in onDestroy.
                    if (call_status_code == 3015 && connectedTime == 0) {
                        connectedTime = System.currentTimeMillis();
                    }
                    // finish only schedules the close, so the rest of this handler still runs.
                    if (call_status_code == 3026) {
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    if (signal_type == ZeoAppContext.SIG_TYPE_INVITE) {
                        CallLandingActivity.setStatusText(CallLandingActivity.this, msg);
                        // Only 522 changes the text further, to "Limit Exceed"; 520, 521, 3017 and
                        // every other status keep msg.
                        switch (signal_status) {
                            case 520:
                            case 521:
                            default:
                                break;
                            case 522:
                                CallLandingActivity.setStatusText(CallLandingActivity.this, "Limit Exceed");
                                break;
                            case 3017:
                                break;
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_call_arun);
        callLandingActivity = this;
        Intent intent = new Intent(this, SipService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        IntentFilter filter = new IntentFilter("com.candyfonepluss.ua.incallreceiver");
        // RECEIVER_NOT_EXPORTED keeps the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(this, inCallActivityReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "SipService");
        // Without reference counting, one release undoes any number of acquires, so the repeated
        // acquires in onSensorChanged do not pile up.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
        log.d("Wakelock acquire....");

        keyguardManager = KeyguardWrapper.getKeyguardManager(this);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    }

    /**
     * The call is saved to the call log when the screen that placed it closes; the spoken time
     * is m:s.
     */
    @Override
    public void onDestroy() {
        // Worked example: connected for 125000 ms gives spoken 125, logged as "2:5", because
        // seconds are not zero-padded; a call that never connected logs "0:0".
        long spoken = connectedTime == 0 ? 0 : (System.currentTimeMillis() - connectedTime) / 1000;
        // The name "Unknown" and type 1 are passed for every dialed call.
        if (dialed) new CallLogHelper(this).insertCallLog(callingNumber, "Unknown", 1, (spoken / 60) + ":" + (spoken % 60));
        callLandingActivity = null;
        // An exception in any step skips the later ones and is ignored; super.onDestroy still
        // runs.
        try {
            wakeLock.release();
            log.d("Wakelock released");
            unbindService(serviceConnection);
            unregisterReceiver(inCallActivityReceiver);
            serviceBound = false;
        } catch (Exception ignored) {

        }
        super.onDestroy();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        if (skipNextSensorEvent) {
            skipNextSensorEvent = false;
            return;
        }

        float distance = event.values[0];
        boolean isNear = false;

        // Near means a reading from 0 up to but not including 5 that is also below the sensor's
        // maximum range. With a maximum of 5, a reading of 0 is near and 5 is far.
        if (distance >= 0.0 && distance < 5.0F && distance < event.sensor.getMaximumRange()) {
            isNear = true;
        }

        if (isNear) {
            // The proximity wake lock turns the screen off while near and lets it back on when
            // released.
            wakeLock.acquire();
        } else {
            wakeLock.release();
        }

        // Dim the screen while the phone is held near, restore default otherwise
        setScreenBrightness((float) (isNear ? 0.1 : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE));
    }

    public void setScreenBrightness(float value) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        // A value of 0.1 is a tenth of full brightness; BRIGHTNESS_OVERRIDE_NONE hands brightness
        // back to the system setting, and only this window is affected.
        layoutParams.screenBrightness = value;
        getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onStart() {
        // Set before registering so that the first reading after registering is skipped.
        skipNextSensorEvent = true;
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Unregistered while the screen is not visible, so no sensor change moves the wake lock
        // then.
        sensorManager.unregisterListener(this);
        super.onStop();
    }
}
