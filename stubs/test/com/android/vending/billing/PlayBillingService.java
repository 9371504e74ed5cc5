// Stand-in for Google Play's billing service, for tests and the start example. It holds the
// store's catalogue, which its host fills, and the owned purchases. It is unpaid: its purchase
// screen answers a cancel, unless the host's own call to payNextPurchase() pays the next one.
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PlayBillingService extends IInAppBillingService.Stub {
    private static final int OK = 0, USER_CANCELED = 1, ITEM_UNAVAILABLE = 4, ITEM_ALREADY_OWNED = 7,
            ITEM_NOT_OWNED = 8;

    private final Application app;
    private final Map<String, String> catalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private String buyingSku;
    private String buyingPayload;
    private boolean payNext;

    /** Binds this service where the app binds Google Play's billing service. */
    public PlayBillingService(Application app) {
        this.app = app;
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", "InAppBillingService"), this);
    }

    public void addProduct(String sku, String title, String description, long priceMicros, String currency)
            throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
                .put("description", description).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currency)
                .put("price", String.format(Locale.US, "%s %.2f", currency, priceMicros / 1e6)).toString());
    }

    /** The next purchase is paid. */
    public void payNextPurchase() {
        payNext = true;
    }

    /** The purchase screen's answer to the activity's last purchase request. */
    public void answerPurchaseScreen(Activity activity) throws JSONException {
        Intent data = new Intent();
        int resultCode = Activity.RESULT_CANCELED;
        if (payNext) {
            payNext = false;
            JSONObject purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                    .put("packageName", app.getPackageName()).put("productId", buyingSku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("developerPayload", buyingPayload).put("purchaseToken", UUID.randomUUID().toString());
            owned.put(buyingSku, purchase);
            data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase.toString())
                    .putExtra("INAPP_DATA_SIGNATURE", signature(purchase));
            resultCode = Activity.RESULT_OK;
        } else {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
        }
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode,
                resultCode, data);
    }

    /** Stands for the store's signature of the purchase data. */
    private static String signature(JSONObject purchase) {
        // A hex hash of the data text, not the Base64 RSA signature that Play sends.
        return Integer.toHexString(purchase.toString().hashCode());
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only in-app items at API 3 and up count as supported here, so a subscription check gets
        // 3, billing unavailable.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
            if (catalogue.containsKey(sku)) details.add(catalogue.get(sku));
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
        } else if (!catalogue.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", ITEM_UNAVAILABLE);
        } else {
            buyingSku = sku;
            buyingPayload = developerPayload;
            answer.putInt("RESPONSE_CODE", OK);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                    new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : owned.values()) {
            data.add(purchase.toString());
            signatures.add(signature(purchase));
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    /** Consuming frees the item, to be bought again. */
    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> e : owned.entrySet())
            if (e.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(e.getKey());
                return OK;
            }
        return ITEM_NOT_OWNED;
    }
}
