/*
 * Shows the privacy policy by loading a fixed web page into the layout's WebView, with JavaScript
 * turned on and the horizontal scroll bar hidden.
 */
package com.prirara.zeo.ui;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;

public class privacyPolicy extends AppCompatActivity {


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ploicy);

        WebView view = this.findViewById(R.id.webView1);
        view.setHorizontalScrollBarEnabled(false);
        view.getSettings().setJavaScriptEnabled(true);
        // The page loads asynchronously, so onCreate returns before it appears.
        view.loadUrl("http://203.0.113.10/PRIVACYPOLICY/policy?policyName=ALTA");
    }
}
