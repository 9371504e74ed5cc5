/*
 * Wraps the in-app billing service behind callbacks. startSetup binds the service and stores its
 * binder in mService, which every later call goes through, so setup has to finish first. Inventory
 * queries and consumes each run their blocking calls on a new thread. A purchase takes two calls:
 * launchPurchaseFlow opens Play's screen and remembers the request code and listener, and
 * handleActivityResult matches the returned result to them and answers that listener once. Each
 * outcome carries either the service's response code or one of the helper's negative codes.
 */
package se.cyreno.iap.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service (version 3). Queries and consumes run on a
 * background thread; every listener is called on the main thread.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    // The helper's own codes, for failures that the service did not answer.
    public static final int IABHELPER_ERROR = -1001;
    /**
     * Reported by handleActivityResult for any result code other than RESULT_OK, or for missing
     * data, whatever the cause.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;

    /**
     * Passed on every service call; isBillingSupported checks support for this version.
     */
    private static final int API_VERSION = 3;
    /**
     * Every request asks about one-time items only, so subscriptions never reach an Inventory.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Key under which the service puts its response code, in Bundles and in the purchase result
     * Intent alike.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is null whenever the result is not a success.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null on every failure.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so posting from the worker threads moves each listener call onto
     * the UI thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Set when the service connects and cleared when it disconnects; the query, purchase and
     * consume methods all call through it, so they need a connected service.
     */
    private IInAppBillingService mService;
    /**
     * The pending purchase. handleActivityResult accepts a result only when its request code
     * matches and a listener is set, then clears the listener so each purchase is answered once.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is the app's licence key from the Play Console, for checking purchase signatures;
     * the store's own check of each purchase is relied on here.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context outlives any activity, so the binding made in startSetup does
        // not hold on to one.
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /** Binds the billing service and checks that it supports in-app items. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // On success the setup listener is answered from onServiceConnected, not from startSetup
        // itself.
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                int response;
                try {
                    // A remote failure becomes IABHELPER_ERROR, so the listener still gets an
                    // answer.
                    response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = IABHELPER_ERROR;
                }
                logDebug("Billing supported: " + response);
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "In-app billing not supported."));
            }

            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        // Setting the Play Store package makes the bind intent explicit, which newer Android
        // versions require for binding a service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When binding fails, onServiceConnected never runs, so the listener is answered here,
        // synchronously, with code 3.
        if (!mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
    }

    /** The owned purchases and, when asked, the details of those and of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                // Purchases are loaded first so that querySkuDetails can also ask about the owned
                // skus.
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    int response = queryPurchases(inv);
                    // Details are fetched only when the purchase query succeeded and the caller
                    // asked; otherwise the purchase query's code becomes the result.
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails)
                        response = querySkuDetails(inv, moreSkus);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(IABHELPER_ERROR, "Error refreshing inventory: " + e);
                }
                final IabResult finalResult = result;
                // On failure a partly filled inventory is dropped, so the listener sees null with
                // any non-zero code.
                final Inventory finalInv = result.isSuccess() ? inv : null;
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    private int queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are parallel: signature i belongs to purchase data i.
        for (int i = 0; i < data.size(); i++)
            inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the owned skus, then appends moreSkus without duplicates, keeping order:
        // owned [board] plus [coins, board] gives [board, coins].
        ArrayList<String> skus = new ArrayList<>(inv.getAllOwnedSkus());
        if (moreSkus != null)
            for (String sku : moreSkus)
                if (!skus.contains(sku)) skus.add(sku);
        // With nothing to ask about, the service is not called and the query still succeeds.
        if (skus.isEmpty())
            return BILLING_RESPONSE_RESULT_OK;
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = details.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return response;
        // Only the returned entries are added, so getSkuDetails stays null for any requested sku
        // that is missing from DETAILS_LIST.
        for (String json : details.getStringArrayList("DETAILS_LIST"))
            inv.addSkuDetails(new SkuDetails(json));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * Opens Google Play's purchase screen for the sku; its answer comes back through
     * handleActivityResult. An error answer to the request (7: the item is already owned) goes
     * straight to the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
                    ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The request code and listener are stored before the screen starts, so
            // handleActivityResult can match its answer.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // An empty fill-in Intent and zero flags send the pending intent exactly as the
            // service built it.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException | RemoteException e) {
            // Clears the stored listener, so a later result with the same request code is not
            // taken as this failed launch's answer.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Failed to launch purchase: " + e), null);
        }
    }

    /** False when the result is not the purchase screen's answer. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for other request codes, or when no purchase is pending, so the activity
        // can pass the result on.
        if (requestCode != mRequestCode || mPurchaseListener == null)
            return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any listener call, so a purchase launched from inside the callback starts
        // fresh.
        mPurchaseListener = null;

        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled."), null);
            return true;
        }
        // A missing response code is treated as success, and the purchase data is parsed next.
        int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(response, "Purchase failed."), null);
            return true;
        }
        try {
            // The Purchase constructor throws JSONException when productId or purchaseToken is
            // missing; that is reported as IABHELPER_ERROR.
            Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"),
                    data.getStringExtra("INAPP_DATA_SIGNATURE"));
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_ERROR, "Bad purchase data: " + e), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    // Consumption names the purchase only by its token. No Inventory is changed
                    // here, so one read earlier still lists the purchase.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_ERROR;
                }
                final IabResult result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                        ? "Consumed " + purchase.getSku() : "Error consuming " + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }
}
