/*
 * Wraps the Play Store in-app billing service for a single Pro upgrade product and reports results
 * to DataModel and to observers. bind() connects to the service. Once connected, a background
 * thread checks the owned items and marks the model Pro when the product is owned; otherwise it
 * fetches the product's price, stores it and passes it to observers. startPurchase() launches the
 * buy flow with a fresh random payload. The activity must hand the result to checkPurchaseResult()
 * on the same instance, which checks product and payload before setting Pro, and unbind() releases
 * the connection.
 */
package com.welbelia.sunfacts.model;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import b.a.a.a.BillingService;

import com.welbelia.sunfacts.R;
import com.welbelia.sunfacts.logging.FileLog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IAPHelper extends Observable {

    // Handle to in-app billing service
    private BillingService mIABService;
    /**
     * Set by bind() and sent with every billing call; it stays null until bind() runs.
     */
    private String mPackageName;
    private DataModel mData;

    /**
     * Product ID shared by the price lookup, the ownership check and the purchase request.
     */
    private static String mSku = "sun_facts_pro";
    /**
     * Null until the price lookup succeeds, and never fetched when the product is already owned.
     */
    private String mUpgradePrice;
    /**
     * Random token from the latest startPurchase(); checkPurchaseResult() accepts a purchase only
     * when the returned payload matches it, so the same instance must handle the result.
     */
    private String mDeveloperPayload;

    public IAPHelper(DataModel data) {
        mData = data;
    }

    // Query the SKU details and publish the price of the Pro upgrade
    private void prepareIAB() {
        if (mIABService != null) {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add(mSku);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            try {
                // 3 is the billing API version; a nonzero response code leaves mUpgradePrice
                // unchanged and notifies nobody.
                Bundle skuDetailsBundle = mIABService.getSkuDetails(3, mPackageName, "inapp", querySkus);
                int response = skuDetailsBundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    // Get price for the Pro upgrade
                    ArrayList<String> skuDetailsList = skuDetailsBundle.getStringArrayList("DETAILS_LIST");
                    if (skuDetailsList != null) {
                        for (String thisResponse : skuDetailsList) {
                            // Each entry is a JSON string; a malformed one throws JSONException,
                            // which ends the loop for the remaining entries.
                            JSONObject json = new JSONObject(thisResponse);
                            String sku = json.getString("productId");
                            String price = json.getString("price");
                            if (sku.equals(mSku)) {
                                mUpgradePrice = price;
                                Log.i("IAPHelper", "Got price");
                                // Observable sends nothing unless setChanged() comes first;
                                // observers receive the price string as the argument and are
                                // called on the query thread, not the UI thread.
                                setChanged();
                                notifyObservers(mUpgradePrice);
                            }
                        }
                    }
                }
            } catch (RemoteException | JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // Check asynchronously if Pro version has already been purchased
    private void queryPurchases() {
        // The billing calls block, so they run on a new thread; the price lookup follows on the
        // same thread only after the ownership check has finished.
        Thread queryPurchaseThread = new Thread() {
            @Override
            public void run() {
                try {
                    if (mIABService != null) {
                        // A null continuation token asks for the first page of owned items.
                        Bundle ownedItems = mIABService.getPurchases(3, mPackageName, "inapp", null);
                        int response = ownedItems.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            ArrayList<String> purchaseDataList =
                                    ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                            if (purchaseDataList != null) {
                                for (String thisResponse : purchaseDataList) {
                                    // The list holds product IDs, so a match means the Pro product
                                    // is already owned.
                                    if (thisResponse.equals(mSku)) {
                                        // Purchase of Pro version has already been completed
                                        mData.setProVersion(true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Also reached after a RemoteException, so a failed ownership check still leads to
                // a price lookup.
                if (!mData.isProVersion()) {
                    // Not Pro - query the upgrade price
                    prepareIAB();
                }
            }
        };
        queryPurchaseThread.start();
    }

    // Handles the result of the purchase activity
    public boolean checkPurchaseResult(Activity activity, int resultCode, Intent data) {
        boolean purchased = false;
        if (data != null) {
            // A missing RESPONSE_CODE extra defaults to 0, the same value as success.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == Activity.RESULT_OK) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                if ((responseCode == 0) && (purchaseData != null)) {
                    try {
                        JSONObject json = new JSONObject(purchaseData);
                        String sku = json.getString("productId");
                        String developerPayload = json.getString("developerPayload");
                        // A payload other than the token from this instance's startPurchase() is
                        // treated as a failed purchase.
                        if (sku.equals(mSku) && developerPayload.equals(mDeveloperPayload)) {
                            // Upgrade purchase was completed
                            mData.setProVersion(true);
                            purchased = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (responseCode == 7) {
                    // Purchase was cancelled because item was already purchased
                    mData.setProVersion(true);
                    purchased = true;
                }
            }
        }

        if (!purchased) {
            // Alert that upgrade purchase failed somehow
            try {
                // Any exception while building or showing the dialog is logged instead of
                // propagating.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity,
                        mData.useDarkTheme() ? R.style.AlertDialogStyleDark : R.style.AlertDialogStyleLight);
                alertDialog.setMessage(R.string.upgradeFailedMsg);
                alertDialog.setPositiveButton(R.string.upgradeDone, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mData.setProVersion(false);
                    }
                });
                alertDialog.setTitle(R.string.upgradeFailed);
                alertDialog.show();
            } catch (Exception ex) {
                FileLog.e("SunFacts", String.format(Locale.getDefault(), "exception in upgrade alert dialog - %s",
                        ex.getMessage()));
            }
        }

        return purchased;
    }

    // Returns the price of the Pro version
    public String getUpgradePrice() {
        return mUpgradePrice;
    }

    // Binds to the in-app billing service
    public void bind(Context activity) {
        // The service connects asynchronously; the ownership check and price lookup start in
        // onServiceConnected(), not here.
        mPackageName = activity.getPackageName();
        Intent intent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The intent names the store package explicitly, since Android requires explicit intents
        // for bindService().
        intent.setPackage("com.android.vending");
        activity.bindService(intent, mIABServiceConn, Activity.BIND_AUTO_CREATE);
    }

    // Unbinds from the in-app billing service
    public void unbind(Context activity) {
        // Must follow a bind() with the same connection; Android throws IllegalArgumentException
        // for a connection that is not bound.
        activity.unbindService(mIABServiceConn);
    }

    // Service connection handler for the in-app billing service
    private final ServiceConnection mIABServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Methods that call the service skip their work while this field is null.
            mIABService = BillingService.Stub.asInterface(service);
            if (mIABService != null) {
                // Check if Pro version has already been purchased, and query the price based on that
                queryPurchases();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later startPurchase() calls do nothing until the service reconnects.
            mIABService = null;
        }
    };

    // Starts the 'purchase Pro' flow
    public void startPurchase(Activity activity) {
        // Without a connected service the call returns silently, with no dialog or error.
        if (mIABService != null) {
            try {
                // A new payload per attempt replaces the previous one, so only the result of the
                // latest attempt can pass the payload check.
                mDeveloperPayload = UUID.randomUUID().toString();
                Bundle buyIntentBundle = mIABService.getBuyIntent(3, mPackageName, mSku, "inapp",
                        mDeveloperPayload);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if (pendingIntent != null) {
                        // 101 is the request code the activity receives in its activity result for
                        // this flow.
                        activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 101,
                                new Intent(), 0, 0, 0);
                    }
                }
            } catch (RemoteException | IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }
    }

}
