package com.welbelia.sunfacts;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

import b.a.a.a.BillingStandInService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Binds the billing stand-in for IAPHelper's bind intent, as the Play Store's service would be
 * bound on a device. bind(Paid.class) stands for a buyer who owns the Pro upgrade.
 */
public class BillingStandIn {
    public static void bind(Class<? extends BillingStandInService> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        BillingStandInService service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** Runs the store's buy screen that IAPHelper opened from the activity and hands its result back. */
    public static void finishBuyFlow(Activity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        Activity buyActivity = Robolectric.buildActivity(BillingStandInService.BuyActivity.class, buy).create().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(buyActivity).getResultCode(),
                shadowOf(buyActivity).getResultIntent());
    }

    /** The stand-in for a buyer who owns the Pro upgrade. */
    public static class Paid extends BillingStandInService {
        public Paid() {
            mOwnedSkus.add("sun_facts_pro");
        }
    }
}
