/*
 * Shows the app version and offers two actions: opening a website in a browser and writing a
 * support email limited to specific mail apps. onCreate fills in the version text and attaches the
 * click listeners. The support listener passes the package list from getShareApplication into
 * sendFeedback, which builds one email intent per matching app and shows them in a chooser.
 */
package com.prirara.zeo.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.prirara.zeo.R;

import java.util.ArrayList;
import java.util.List;

public class AboutActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar_color)));

        TextView versionView = findViewById(R.id.about_view);
        TextView websiteView = findViewById(R.id.website);
        TextView supportView = findViewById(R.id.support);

        // If the package lookup fails, pInfo stays null. Reading versionName then throws into the
        // outer catch, so neither click listener is attached.
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            String version = pInfo.versionName;
            versionView.setText("Version" + '\n' + version);

            websiteView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        weburl();
                    } catch (Exception ex) {

                    }
                }
            });

            supportView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        shareFeedback(AboutActivity.this, getShareApplicationList(AboutActivity.this), "Send email");
                    } catch (Exception ex) {

                    }
                }
            });

        } catch (Exception ex) {

        }
    }

    public static void shareFeedback(AboutActivity aboutActivity, List<String> sharePlatformList, String activityTitle) {
        aboutActivity.sendFeedback(sharePlatformList, activityTitle);
    }

    public static List<String> getShareApplicationList(AboutActivity aboutActivity) {
        return aboutActivity.getShareApplication();
    }

    /**
     * Package names checked against installed apps in sendFeedback. Only apps whose lower-cased
     * package name appears here are offered.
     */
    private List<String> getShareApplication() {
        List<String> arrayList = new ArrayList<String>();
        arrayList.add("com.android.email");
        arrayList.add("com.google.android.gm");
        return arrayList;
    }

    private void sendFeedback(List<String> sharePlatformList, String activityTitle) {
        try {
            String subject = "Support Form";
            String desc = " ";
            List<Intent> targetShareIntents = new ArrayList<Intent>();
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Lists every activity that handles a plain-text send, so that sendFeedback can then
            // keep only those from the allowed packages.
            List<ResolveInfo> resInfos = getApplicationContext().getPackageManager().queryIntentActivities(shareIntent, 0);
            // If no activity handles the send, no chooser is shown.
            if (!resInfos.isEmpty()) {
                for (ResolveInfo resInfo : resInfos) {
                    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                    String emailStr = "support@example.com ";
                    String packageName = resInfo.activityInfo.packageName;
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailStr});
                    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, desc);
                    intent.setType("message/rfc822");
                    String packageStr = packageName.toLowerCase();

                    // An app with several matching activities adds one intent per activity, all
                    // with the same package.
                    if (sharePlatformList.contains(packageStr)) {
                        intent.setPackage(packageStr);
                        targetShareIntents.add(intent);

                    }

                }
                // The first matching intent becomes the chooser's main target and the rest are
                // passed as initial intents; with two allowed mail apps, one is primary and one is
                // extra. With no match, remove(0) throws and the catch shows nothing.
                Intent chooserIntent = Intent.createChooser(targetShareIntents.remove(0), activityTitle);
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetShareIntents.toArray(new Parcelable[] {}));
                startActivity(chooserIntent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public void weburl() {
        String baseUri = "http://www.website.example/";
        Uri uriUrl = Uri.parse(baseUri);
        // If no app handles ACTION_VIEW, startActivity throws and the website click listener
        // swallows the exception.
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }

}
