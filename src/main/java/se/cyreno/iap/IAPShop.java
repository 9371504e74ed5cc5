/*
 * Connects Google Play in-app billing to native code. SKUs collected by addItem are queried once
 * setupIAP's asynchronous helper setup succeeds, and each listener turns a helper result into
 * calls on the native on... methods. The expected order is the constructor (which calls initJNI),
 * addItem for each SKU, setupIAP, then buyItem, consumeItem or updateItems, and onDestroy last.
 * The listeners share mHelper, currentInventory from the latest successful detailed query, and the
 * buySku and buyShopID of the one purchase in flight. The hosting activity must pass its activity
 * results to handleActivityResult so purchase flows can complete.
 */
package se.cyreno.iap;

import android.content.Intent;
import android.util.Log;

import com.gameanalytics.sdk.GameAnalytics;

import java.util.ArrayList;
import java.util.List;

import se.cyreno.iap.google.IabHelper;
import se.cyreno.iap.google.IabResult;
import se.cyreno.iap.google.Inventory;
import se.cyreno.iap.google.Purchase;
import se.cyreno.iap.google.SkuDetails;
import se.cyreno.skate2.MainActivity;

public class IAPShop {

	/* STATIC GLOBALS */

	protected static final String TAG = "IAPShop";

	// SKU to buy instead of the requested one when debugging
	private static final String debugID = "";

	/**
	 * Gates every debug log call and, in buyItem, whether debugID replaces the requested SKU.
	 */
	private static boolean DEBUG = false;

	/**
	 * Request code passed to every launchPurchaseFlow call; the helper gets request codes back
	 * through handleActivityResult.
	 */
	static final int RC_REQUEST = 4730342;

	/* MEMBER VARIABLES */

	private MainActivity activity= null;

	/**
	 * Set by each successful detailed inventory query and extended by completed purchases. It
	 * stays null until the first such query succeeds, and consumeItem and the purchase analytics
	 * read it.
	 */
	private Inventory currentInventory = null;

	// The helper object
	private IabHelper mHelper = null;

	/**
	 * Read when setup finishes and on each updateItems, so SKUs added after setup appear only
	 * after the next updateItems.
	 */
	List<String> wantedSkus = null;

	/**
	 * Kept so the purchase listener can report the SKU and shop. A second buyItem before the first
	 * purchase finishes overwrites both.
	 */
	private String buySku = null;
	private String buyShopID = null;

	/* PUBLIC FUNCTIONS */

	// Constructor
	public IAPShop(MainActivity _activity) {
		activity = _activity;
		wantedSkus = new ArrayList<String>();
		// Native state created here is released by destroyJNI in onDestroy.
		initJNI();
	}

	// Add a SKU
	public void addItem(String itemID)
	{
		if (DEBUG) Log.d( TAG, "Adding item : " + itemID );
		wantedSkus.add( itemID );
	}

	// Creates the billing helper and starts setup on the UI thread
	public void setupIAP()
	{
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
        		if (DEBUG) Log.d(TAG, "Creating IAB helper.");
        		// Repeated setupIAP calls reuse the first helper and do not start setup again.
        		if (mHelper == null) {
        			// Base64-encoded license public key of the app
        			mHelper = new IabHelper( activity, "YOUR_BASE64_ENCODED_PUBLIC_KEY" );
        		    mHelper.enableDebugLogging( DEBUG );
            		startSetup();
        		}
            }
        });
	}

	/**
	 * Needs a finished setup and a successful detailed query, because it uses mHelper and
	 * currentInventory directly; the outcome arrives in mConsumeFinishedListener.
	 */
	public void consumeItem(final String itemID) {
		Log.d(TAG, "Consuming " + itemID );
		mHelper.consumeAsync( currentInventory.getPurchase(itemID), mConsumeFinishedListener);
	}

	public void buyItem(final String itemID, final String shopID)
	{
		buySku = itemID;
		buyShopID = shopID;

        if (DEBUG) Log.i(TAG, "Launching purchase for " + itemID + " from " + shopID );
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // verifyDeveloperPayload does not inspect this payload.
                String payload = "";
                if (DEBUG && debugID.length() != 0)
                {
                    mHelper.launchPurchaseFlow( activity, debugID, RC_REQUEST, mPurchaseFinishedListener, payload );
                } else {
                    mHelper.launchPurchaseFlow( activity, itemID, RC_REQUEST, mPurchaseFinishedListener, payload );
                }
            }
        });
	}

	// Re-queries the inventory for the wanted SKUs
	public void updateItems()
	{
		// Results go to mInventoryUpdate, which refreshes currentInventory and the shop items but
		// does not replay owned purchases.
		mHelper.queryInventoryAsync( true, wantedSkus, mInventoryUpdate );
	}

	// Called to destroy the class before deletion
	public void onDestroy()
	{
		destroyJNI();
		activity = null;
	}

	/**
	 * Returns false before setupIAP has created the helper; otherwise it returns whatever the
	 * helper reports.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
	    // Pass on the activity result to the helper for handling
	    if ( mHelper == null ) return false;
	    return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/* JAVA LISTENERS */

	// Listener that's called when we finish getting products
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Handles the first detailed query started by startSetup. It publishes the SKU details as
		// ShopItems, then replays each owned purchase through the native purchase callbacks.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (DEBUG) Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) {
				onFetchFailed("");
				return;
			}
			
			if (result.isFailure()) {
				if (DEBUG) Log.e(TAG, "Failed to query inventory: " + result );
				// When the query fails, a second query without SKU details is started so owned
				// purchases still reach native code through mGotPurchasedInventoryListener. Native
				// code is also told that the fetch failed.
				mHelper.queryInventoryAsync( false, null, mGotPurchasedInventoryListener );
				onFetchFailed("");
				return;
			}

			if (DEBUG) Log.d(TAG, "Query inventory was successful.");

			currentInventory = inventory;

			List<SkuDetails> skuDetailList = inventory.getAllSkuDetails();

			if (skuDetailList.size() > 0)
			{
            	// The array follows the order of getAllSkuDetails: three returned SKUs fill
            	// shopItems[0..2], which onFetchSuccess receives as Object[]. isPurchased stays
            	// false here.
            	ShopItem[] shopItems = new ShopItem[skuDetailList.size()];
            	int i = 0;
            	for (SkuDetails skuDetails : skuDetailList) {
            	    shopItems[i] = new ShopItem( skuDetails.getSku(), skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice() );
            	    i++;
            	}

				if (DEBUG) {
	                Log.d(TAG, "Retrieved details for the following SKUs:");
	                for (SkuDetails skuDetails : skuDetailList) {
	                    Log.d(TAG, skuDetails.getSku() + " - " + skuDetails.getTitle() + " - " + skuDetails.getDescription() + " - " + skuDetails.getPrice() );
	                }
	                Log.d(TAG, "----");
				}

                // Call the success method
                onFetchSuccess( shopItems );

				// Owned SKUs are replayed only on this path, where at least one SKU detail came
				// back; an empty details list skips them.
				List<String> ownedSkus = inventory.getAllOwnedSkus();
			    if (DEBUG) Log.d(TAG, "You own these SKUs:" );
				for (String ownedSku : ownedSkus) {
				    if (DEBUG) Log.d(TAG, ownedSku );
					Purchase purchase = inventory.getPurchase(ownedSku);
		            // Any non-null purchase passes, so each owned SKU found here ends in
		            // onPurchaseSuccess.
		            if (verifyDeveloperPayload(purchase)) {
		            	onPurchaseSuccess(ownedSku);
		            } else {
					    if (DEBUG) Log.d(TAG, "ERROR: Verification failed for: " + ownedSku );
		                onPurchaseFailed(ownedSku, "");
		            }					
				}

				if (DEBUG) Log.d(TAG, "Initial inventory query finished.");
				return;
			} else {
				// No SKUs present
				if (DEBUG) Log.d(TAG, "Failed to retrieve any SKU details!" );
				onFetchFailed("");
				return;
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotPurchasedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Reports owned purchases only and leaves currentInventory unchanged, so consumeItem still
		// depends on an earlier successful detailed query.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (DEBUG) Log.d(TAG, "Query purchased only inventory finished.");
			if (mHelper == null) {
				onFetchFailed("");
				return;
			}
			
			if (result.isFailure()) {
				if (DEBUG) Log.e(TAG, "Failed to query purchased only inventory: " + result );
				onFetchFailed("");
				return;
			}

			List<String> ownedSkus = inventory.getAllOwnedSkus();
		    if (DEBUG) Log.d(TAG, "You own these SKUs:" );
			for (String ownedSku : ownedSkus) {
			    if (DEBUG) Log.d(TAG, ownedSku );
				Purchase purchase = inventory.getPurchase(ownedSku);
	            if (verifyDeveloperPayload(purchase)) {
	            	onPurchaseSuccess(ownedSku);
	            } else {
				    if (DEBUG) Log.d(TAG, "ERROR: Verification failed for: " + ownedSku );
	                onPurchaseFailed(ownedSku, "");
	            }					
			}

			if (DEBUG) Log.d(TAG, "Initial purchased only inventory query finished.");
			return;
		}
	};

	IabHelper.QueryInventoryFinishedListener mInventoryUpdate = new IabHelper.QueryInventoryFinishedListener() {
		// Works like the first detailed listener but does not replay owned purchases; updateItems
		// uses it.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (DEBUG) Log.d(TAG, "Query inventory finished.");
			if (mHelper == null) {
				onFetchFailed("");
				return;
			}
			
			if (result.isFailure()) {
				if (DEBUG) Log.e(TAG, "Failed to query inventory: " + result );
				onFetchFailed("");
				return;
			}

			if (DEBUG) Log.d(TAG, "Query inventory was successful.");

			currentInventory = inventory;

			List<SkuDetails> skuDetailList = inventory.getAllSkuDetails();

			if (skuDetailList.size() > 0)
			{
            	ShopItem[] shopItems = new ShopItem[skuDetailList.size()];
            	int i = 0;
            	for (SkuDetails skuDetails : skuDetailList) {
            	    shopItems[i] = new ShopItem( skuDetails.getSku(), skuDetails.getTitle(), skuDetails.getDescription(), skuDetails.getPrice() );
            	    i++;
            	}

				if (DEBUG) {
					Log.d(TAG, "Retrieved details for the following SKUs:");
	                for (SkuDetails skuDetails : skuDetailList) {
	                    Log.d(TAG, skuDetails.getSku() + " - " + skuDetails.getTitle() + " - " + skuDetails.getDescription() + " - " + skuDetails.getPrice() );
	                }
	                Log.d(TAG, "----");
				}

                // Call the success method
                onFetchSuccess( shopItems );
			} else {
				// No SKUs present
				if (DEBUG) Log.d(TAG, "Failed to retrieve any SKU details!" );
				onFetchFailed("");
				return;
			}
		}
	};

	// Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            if (DEBUG) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
            					// buySku is cleared on every exit so a later purchase never
            					// reports this SKU.
            					onPurchaseFailed(buySku, "");
            					buySku = null;
            					return;
            				}

            // Billing response 7: item already owned
            if (result.getResponse() == 7 )
            {
            	// called when the user tries to buy an item that is already in the user inventory
            	onPurchaseSuccess(buySku);
            	buySku = null;
            	return;
            }
            
            if (result.isFailure()) {
                if (DEBUG) Log.e(TAG, "Error purchasing: " + result);
                onPurchaseFailed(buySku, "");
            	buySku = null;
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
            	if (DEBUG) Log.e(TAG, "Error purchasing. Authenticity verification failed.");
                onPurchaseFailed(buySku, "");
            	buySku = null;
                return;
            }
    
            if (DEBUG) Log.d(TAG, "Purchase successful.");
    
            // Do some GameAnalytics
            if( currentInventory != null )
            {
				// Currency and price in cents come from the cached details. Adding the purchase
				// lets a later consumeItem find it through getPurchase.
				SkuDetails skuDetails = currentInventory.getSkuDetails(purchase.getSku());
                GameAnalytics.addBusinessEventWithCurrency(  skuDetails.getCurrencyCode(), skuDetails.getPriceInCents(), "purchase", purchase.getSku(), buyShopID, purchase.getOriginalJson(), "google_play", purchase.getSignature() );

                // Also add item to current inventory
				currentInventory.addPurchase(purchase);
            }
            // Reports buySku rather than purchase.getSku(); the two differ when DEBUG substituted
            // debugID.
            onPurchaseSuccess(buySku);
            buySku = null;
            buyShopID = null;
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            // Both outcomes report the SKU of the consumed purchase, with an empty error string on
            // failure.
            if (result.isSuccess()) {
                Log.d(TAG, "Consume success for " + purchase.getSku() );
                onConsumeSuccess(purchase.getSku());
            } else {
                Log.d(TAG, "Consume FAILED for " + purchase.getSku() + " " + result.getMessage());
                onConsumeFailed(purchase.getSku(), "");
            }
        }
    };
    
    /**
     * Implemented in native code: the constructor calls initJNI and onDestroy calls destroyJNI.
     */
    public native void initJNI();
	public native void destroyJNI();

	/**
	 * Receives ShopItem instances as Object[]; every failure in this class passes an empty error
	 * string.
	 */
	public native void onFetchSuccess(Object[] shopData);
	public native void onFetchFailed(String error);

	public native void onPurchaseSuccess(String itemID);
	public native void onPurchaseFailed(String itemID, String error);
	
	public native void onConsumeSuccess(String itemID);
	public native void onConsumeFailed(String itemID, String error);
	
	private void startSetup() {
        if (DEBUG) Log.d(TAG, "Starting setup." );
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (DEBUG) Log.d(TAG, "Setup finished.");

                // A failed setup only logs, so native code gets neither onFetchSuccess nor
                // onFetchFailed.
                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    if (DEBUG) Log.e(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                if (DEBUG) {
                    Log.d(TAG, "Setup successful. Querying inventory for " + wantedSkus.size() + " skus:" );
                    for (String string : wantedSkus ) {
                		Log.d(TAG, string );
					}
                    Log.d(TAG, "---" );
                    Log.d(TAG, wantedSkus.toString());
                    Log.d(TAG, "---" );
                }

                // Starts the first detailed query; its listener caches the inventory and replays
                // owned purchases.
                mHelper.queryInventoryAsync( true, wantedSkus, mGotInventoryListener );
            }
        });
    }
	
	/**
	 * Returns true for any non-null purchase; the payload itself is not checked.
	 */
	boolean verifyDeveloperPayload(Purchase p)
	{
		return (p != null);
	}

}
