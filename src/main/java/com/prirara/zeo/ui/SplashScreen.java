/*
 * Shows the start logo for two seconds, then opens StartActivity and closes itself.
 */
package com.prirara.zeo.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.prirara.zeo.R;

import java.util.Timer;
import java.util.TimerTask;

public class SplashScreen extends Activity {

    private final Timer timer = new Timer();

    private void finishscreen() {
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        setContentView(R.layout.activity_startlogo);
        // The task runs on the Timer's own background thread, not the main thread. It starts
        // StartActivity and then finishes this screen through finishFromTimer.
        TimerTask task = new TimerTask() {
            @Override
            public void run(){
                Intent intent =new Intent(SplashScreen.this,StartActivity.class);
                startActivity(intent);
                finishFromTimer(SplashScreen.this);
            }
        };
        timer.schedule(task,2000);
    }

    @Override
    public void onDestroy() {
        // Ends the timer's thread, and its launch if the screen goes before two seconds pass.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Left empty, so the back key does nothing and the logo cannot be skipped.
     */
    @Override
    public void onBackPressed() {
    }

    public static void finishFromTimer(SplashScreen splashScreen){
        splashScreen.finishscreen();

    }

}
