// Stand-in for the game's native engine: receives IAPShop's native calls (see Engine). initJNI
// hands the engine the shop itself.
package engine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import se.cyreno.iap.IAPShop;

/**
 * Each shadowed method only appends its name and arguments to Engine.calls; initJNI and destroyJNI
 * record the IAPShop instance itself.
 */
@Implements(IAPShop.class)
public class ShadowIAPShop {
    @RealObject
    private IAPShop shop;

    @Implementation
    protected void initJNI() {
        Engine.record("initJNI", shop);
    }

    @Implementation
    protected void destroyJNI() {
        Engine.record("destroyJNI", shop);
    }

    @Implementation
    protected void onFetchSuccess(Object[] shopData) {
        Engine.record("onFetchSuccess", shopData);
    }

    @Implementation
    protected void onFetchFailed(String error) {
        Engine.record("onFetchFailed", error);
    }

    @Implementation
    protected void onPurchaseSuccess(String itemID) {
        Engine.record("onPurchaseSuccess", itemID);
    }

    @Implementation
    protected void onPurchaseFailed(String itemID, String error) {
        Engine.record("onPurchaseFailed", itemID, error);
    }

    @Implementation
    protected void onConsumeSuccess(String itemID) {
        Engine.record("onConsumeSuccess", itemID);
    }

    @Implementation
    protected void onConsumeFailed(String itemID, String error) {
        Engine.record("onConsumeFailed", itemID, error);
    }
}
