/*
 * Sets up process-wide state once, when the app starts: it opens the file log, configures the
 * PrivacyManager singleton with navigation and consent callbacks, and creates the DataModel.
 * Screens reach that model through getData. Pro-version queries, including the one made through
 * the privacy manager's IProVersionState callback, all read the model's flag. setProVersion writes
 * to that same flag, so the app name and the privacy manager stay consistent.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.welbelia.privacymanager.ActiveNetwork;
import com.welbelia.privacymanager.IConsentActions;
import com.welbelia.privacymanager.IProVersionState;
import com.welbelia.privacymanager.PrivacyManager;
import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.DataModel;

public class SunFactsApp extends Application {

    public static final String TAG = "SunFacts";
    public static boolean DO_LOG = false;

    private DataModel mData;  // SunFacts data model

    @Override
    public void onCreate() {
        super.onCreate();


        // The log file lives in the app's private files directory.
        FileLog.open(getFilesDir() + "/log.file");

        // init privacy manager
        PrivacyManager pM = PrivacyManager.getInstance();
        pM.init("SunFacts", false, new ActiveNetwork(),
                new IConsentActions() {
                    @Override
                    public void showPrivacyPolicy(Activity aAct) {
                        // Each callback does nothing when called without an Activity to start
                        // from.
                        if (aAct != null) {
                            Intent aboutIntent = new Intent(getApplicationContext(), AboutActivity.class);
                            // Asks AboutActivity for tab index 1.
                            aboutIntent.putExtra("tab_idx", 1);
                            aAct.startActivity(aboutIntent);
                        }
                    }
                    @Override
                    public void updateConsent(Activity aAct, boolean aConsent) {
                        // Consent is stored whether it was granted or refused. Only a grant
                        // navigates back to the main screen.
                        PrivacyManager.getInstance().setConsent(getApplicationContext(), aConsent);
                        if (aConsent && aAct != null) {
                            Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                            // CLEAR_TOP removes any activities above an existing MainActivity, and
                            // NEW_TASK allows the start from the application context the intent
                            // was built with.
                            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            aAct.startActivity(mainIntent);
                        }
                    }
                    @Override
                    public void upgradeToProVersion(Activity aAct) {
                        if (aAct != null) {
                            Intent upgradeIntent = new Intent(getApplicationContext(), UpgradeActivity.class);
                            aAct.startActivity(upgradeIntent);
                        }
                    }
                }, new IProVersionState() {
                    @Override
                    public boolean isProVersion() {
                        return mData.isProVersion();
                    }
                }
        );
        pM.setPrivacyPolicyBaseUrl("https://www.privacy-docs.example/app_privacy/Android/%s/V4.0.2/privacy_%s.html");

        // getData returns null until this line has run.
        mData = new DataModel();
        mData.init(this);
    }

    public DataModel getData() { return mData; }

    /**
     * Picks the pro or the regular app-name string resource from the model's pro flag.
     */
    private int getAppNameId() {
        int appNameId = R.string.app_name;
        if (isProVersion()) {
            appNameId = R.string.app_name_pro;
        }
        return appNameId;
    }

    public String getAppName() {
        int appNameId = getAppNameId();
        String appName = getString(appNameId);
        return appName;
    }

    public boolean isProVersion() { return getData().isProVersion(); }

    public void setProVersion(boolean pro) {
        mData.setProVersion(pro);
    }
}
