/*
 * Screen that offers the in-app upgrade purchase through IAPHelper. The upgrade button starts
 * disabled and is enabled only when the helper notifies observers with a String, which is shown as
 * the price in the button text. Between onStart and onStop the activity observes and binds the
 * helper. The purchase result returns through onActivityResult with request code 101, and the
 * screen closes when the helper accepts it.
 */
package com.welbelia.sunfacts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.welbelia.sunfacts.logging.FileLog;
import com.welbelia.sunfacts.model.IAPHelper;

import java.util.Observable;
import java.util.Observer;

public class UpgradeActivity extends AppCompatActivity implements Observer {

    /**
     * Holds this activity for the click listener, where this would refer to the anonymous
     * listener.
     */
    private Activity mActivity;
    private IAPHelper mIAPHelper;

    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar() {
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Show the Up button in the action bar.
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only results with request code 101 reach the helper; when checkPurchaseResult returns
        // false the screen stays open.
        if (requestCode == 101) {
            if (mIAPHelper.checkPurchaseResult(this, resultCode, data)) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Apply dynamic theme
        setTheme(((SunFactsApp) getApplication()).getData().getThemeId());

        // setTheme from the model is applied before setContentView, so the inflated views use that
        // theme.
        setContentView(R.layout.activity_upgrade);
        setupActionBar();

        mActivity = this;
        mIAPHelper = new IAPHelper(((SunFactsApp) getApplication()).getData());

        Button button = findViewById(R.id.upgradeButton);
        // Stays disabled until update receives a price, so a purchase cannot start before the
        // helper has reported one.
        button.setEnabled(false);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 mIAPHelper.startPurchase(mActivity);
            }
        });

        FileLog.i("SunFacts", "OnCreate done");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up button simply closes this activity.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The observer is added before bind and removed before unbind, so it is registered for the
        // whole time the helper is bound.
        mIAPHelper.addObserver(this);
        mIAPHelper.bind(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        mIAPHelper.deleteObserver(this);
        mIAPHelper.unbind(this);

        if (SunFactsApp.DO_LOG) {
            FileLog.i("SunFacts", "MainActivity::onStop");
        }
    }

    @Override
    public void update(Observable observable, final Object arg) {
        // Only String arguments count as a price, and other notifications are ignored. Observer
        // callbacks may arrive off the main thread, so the button is changed inside runOnUiThread.
        if (arg != null && arg.getClass() == String.class) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String price = (String) arg;
                    Button button = findViewById(R.id.upgradeButton);
                    // The price string is the single argument to the upgradeNowPrice format
                    // resource.
                    button.setText(String.format(getString(R.string.upgradeNowPrice), price));
                    button.setEnabled(true);
                }
            });

        }
    }
}
