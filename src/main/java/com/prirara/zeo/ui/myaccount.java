/*
 * Shows the signed-in account's details. The username and password come from the "user_acc_pref"
 * preferences file and the balance from ZeoAppContext, each shown as a labelled line of text.
 */
package com.prirara.zeo.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;
import com.prirara.zeo.ui.generic.SettingsActivity;
import com.prirara.zeo.utils.ZeoAppContext;

public class myaccount extends AppCompatActivity {
    public String username_global; public SharedPreferences preferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.actionbar_color)));
        TextView username = findViewById(R.id.pin);
        TextView password = findViewById(R.id.password);
        TextView balance = findViewById(R.id.balance);

        preferences = getSharedPreferences("user_acc_pref", Context.MODE_PRIVATE);
        // Missing keys give empty strings, so the lines show just their labels.
        username_global = preferences.getString("PREF_USER_NAME", "");
        // Removes every occurrence of SettingsActivity.OTP_PREFIX from the stored name before it
        // is shown.
        username_global = username_global.replace(SettingsActivity.OTP_PREFIX, "");
        try {
            username.setText("Username : " + username_global);
            password.setText("Password : " + preferences.getString("PREF_USER_PASSWORD", ""));
            // Shows whatever balance ZeoAppContext holds at this moment; the text does not update
            // if the balance changes later.
            balance.setText("Balance     : " + ZeoAppContext.local_balance);
        } catch (Exception e) {
        }

    }
    /**
     * The up arrow enabled in onCreate simply closes this screen.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
