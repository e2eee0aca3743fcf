/*
 * Main screen that binds to SipService through its AIDL interface and shows signalling results
 * posted as broadcasts. onCreate requests microphone permission, binds the service, registers
 * homeActivityReceiver and stores default account preferences. Once connected, the service is
 * initialised and asked to check for an active call. The call and shutdown buttons reach
 * sipService only while serviceBound is true, and the receiver turns the status code in each
 * broadcast into a text label.
 */
package com.prirara.zeo.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.logger.LoggerFactory;
import com.prirara.zeo.service.ISipServiceInterface;
import com.prirara.zeo.service.SipService;
import com.prirara.zeo.utils.ZeoAppContext;

public class HomeActivity extends AppCompatActivity {

    {
        LoggerFactory.getLogger(HomeActivity.class);
    }

    /**
     * Null until onServiceConnected runs, and null again after the service disconnects; check
     * serviceBound before use.
     */
    public ISipServiceInterface sipService = null;
    public Intent serviceIntent;
    public boolean serviceBound = false;
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the binder into the AIDL proxy so that calls go through the service interface.
            sipService = ISipServiceInterface.Stub.asInterface(service);
            try {
                sipService.init();
                sipService.checkActiveCall();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Set only after init and checkActiveCall have returned.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sipService = null;
            serviceBound = false;

        }
    };

    private void checkPermissions() {
        // Runtime permission requests exist from Android 6.0 (API 23); older versions grant
        // RECORD_AUDIO at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }
        }
    }

    private void setDefaults() {
        // On every onCreate, overwrites the username, password, opcode and audio mode in
        // user_acc_pref, replacing any values saved earlier; commit writes synchronously.
        SharedPreferences pref = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PREF_USER_NAME", "000000");
        editor.putString("PREF_USER_PASSWORD", "<password>");
        editor.putString("PREF_OPCODE", "2011001");

        editor.putInt("AUDIO_MODE", 1);
        editor.commit();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        checkPermissions();
        setContentView(R.layout.activity_home_arun);

        serviceIntent = new Intent(HomeActivity.this, SipService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the connection callbacks
        // arrive later.
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        // The broadcast sender must use this same action string for statuses to reach this screen.
        registerReceiver(homeActivityReceiver,
                new IntentFilter("com.candyfonepluss.ua.homereceiver"));
        setDefaults();
    }

    private void updateUIStatus(String status) {
        // Looks the view up on every call.
        TextView callStatusTv = findViewById(R.id.callStatusView);
        callStatusTv.setText(status);
    }

    @Override
    public void onDestroy() {
        try {
            // If unbindService throws, the catch also skips unregisterReceiver and the
            // serviceBound reset.
            unbindService(serviceConnection);
            unregisterReceiver(homeActivityReceiver);
            serviceBound = false;
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Sends the user to the home screen instead of finishing, so the activity and its service
        // binding stay alive.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public void onMakeCallClick(View view) {
        try {
            // Dials a fixed number; clicks made before the service connects do nothing.
            if(serviceBound)
                sipService.makeCall("910000000000");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void onShutdown(View view) {
        try {
            if(serviceBound)
                sipService.shutdown();
            // stopService runs even when the service is not bound, and finish() then leads to
            // onDestroy, which unbinds.
            stopService(serviceIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        finish();
    }

    public final BroadcastReceiver homeActivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context,final Intent intent) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown first, so a status without its own label leaves "BroadCast" on screen,
                    // for example register status 520, 521 or 523.
                    showStatus(HomeActivity.this, "BroadCast");
                    int status = intent.getIntExtra("sig_status", -1);
                    String reason = intent.getStringExtra("sig_reason");
                    // Missing extras read as -1, which matches no branch below and leaves only the
                    // first label.
                    int signal_type = intent.getIntExtra("Signal_type", -1);

                    if (signal_type == ZeoAppContext.SIG_TYPE_INVITE) {
                        showStatus(HomeActivity.this, reason);
                        // For status 3017 the reason text shown just above stays on screen.
                        if (status == 3017)
                            return;
                        switch (status) {
                            case 522:
                                showStatus(HomeActivity.this, "Limit Exceed");
                                break;
                            case 520:
                                break;
                            case 521:
                                break;
                        }
                    }  else if (signal_type == ZeoAppContext.SIG_TYPE_REGISTER) {
                        // These match the codes SipRegister passes to registrationCallback: 3010
                        // for success, 3011 for 403 or 404, 3012 for 487 or timeouts, 3020 for
                        // 500, 3021 otherwise, plus 520 to 525.
                        switch (status) {
                            case 520:
                                break;
                            case 521:
                                break;
                            case 522:
                                showStatus(HomeActivity.this, "Limit Exceed");
                                break;
                            case 3012:
                                showStatus(HomeActivity.this, "Timeout");
                                break;
                            case 3020:
                                showStatus(HomeActivity.this, "Server Error");
                                break;
                            case 3021:
                                showStatus(HomeActivity.this, "Unknown Error");
                                break;
                            case 3011:
                                showStatus(HomeActivity.this, "Wrong Password");
                                break;
                            case 3010:
                                showStatus(HomeActivity.this, "READY");
                                break;
                        }
                    } else if (signal_type == ZeoAppContext.SIG_TYPE_FTECH) {
                        switch (status) {
                            // Fetch results are expected as 3000 to 3002; any other value leaves
                            // the first label.
                            case 3000:
                                showStatus(HomeActivity.this, "UTP Fetch Success");
                                break;
                            case 3001:
                                showStatus(HomeActivity.this, "UTP Fetch Fail");
                                break;
                            case 3002:
                                showStatus(HomeActivity.this, "UTP Fetch Timeout");
                                break;
                        }
                    }
                }
            });
        }

    };

    /**
     * Static entry point for code that holds a HomeActivity. It must run on the main thread
     * because it changes a view.
     */
    public static void showStatus(HomeActivity homeActivity, String reason) {
        homeActivity.updateUIStatus(reason);
    }
}
