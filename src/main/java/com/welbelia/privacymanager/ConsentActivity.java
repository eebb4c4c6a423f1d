/*
 * Hosts the consent screen. initViews installs the toolbar and sets a title from the launching
 * intent. A back press closes the app's tasks instead of returning to a previous screen. onResume
 * skips the screen for pro users by recording consent through the registered actions and
 * finishing.
 */
package com.welbelia.privacymanager;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.util.List;

public class ConsentActivity extends AppCompatActivity {

    Toolbar toolbar;
    
    protected void initViews() {
        setSupportActionBar(toolbar);

        Bundle bundle = getIntent().getExtras();
        // With no extras the default title is used; a bundle without a title entry passes null to
        // setTitle.
        if (bundle == null) {
            setTitle(R.string.default_title);
        } else {
            setTitle(bundle.getString("title"));
        }
    }

    @Override
    public void onBackPressed() {
        quit();
    }

    @Override
    protected void onResume() {
        super.onResume();

        PrivacyManager privacyManager = PrivacyManager.getInstance();

        if (privacyManager != null) {
            // This is checked on every resume, so a user who upgrades while away is let through on
            // return.
            if (privacyManager.isProVersion()) {
                IConsentActions consentActions = privacyManager.getConsentActions();
                if (consentActions != null) {
                    consentActions.updateConsent(this, true);
                    finish();
                }
            }
        }
    }

    void quit() {
        // Listing AppTasks needs API 21. Older versions fall back to finishAffinity, which closes
        // this activity and the ones below it that share its affinity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
                for (ActivityManager.AppTask appTask : appTaskList) {
                    appTask.finishAndRemoveTask();
                }
            }
        } else {
            finishAffinity();
        }
    }
}
