/*
 * Stand-in for the Play Store's in-app billing service, on hosts without the store. It always
 * answers unpaid: the buyer owns nothing, the one product on sale (the Pro upgrade) has a price in
 * the device's currency, and the buy flow (BuyActivity) ends without a purchase, as when the buyer
 * backs out. Nothing outside the tests adds to the owned items.
 */
package b.a.a.a;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class BillingStandInService extends Service {
    private static final String PRO_SKU = "sun_facts_pro";
    private static final double PRO_PRICE = 1.99;

    /** The buyer's owned items. */
    protected final ArrayList<String> mOwnedSkus = new ArrayList<>();

    private final BillingService.Stub mBinder = new BillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (sku.equals(PRO_SKU)) {
                    HashMap<String, String> product = new HashMap<>();
                    product.put("productId", sku);
                    product.put("price", NumberFormat.getCurrencyInstance().format(PRO_PRICE));
                    details.add(new JSONObject(product).toString());
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent buy = new Intent(BillingStandInService.this, BuyActivity.class);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingStandInService.this, 0, buy,
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwnedSkus));
            return result;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** The store's buy screen: the buyer backs out, so it ends with RESPONSE_CODE 1 (cancelled). */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            finish();
        }
    }
}
