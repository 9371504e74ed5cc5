/*
 * Parses one details JSON entry once, in the constructor, into final fields. Only productId is
 * required, and a missing one throws JSONException. The other fields fall back to empty strings,
 * or to zero for the micros price.
 */
package se.cyreno.iap.google;

import org.json.JSONException;
import org.json.JSONObject;

/** An item of the store, from the billing service's details JSON. */
public class SkuDetails {
    private final String mSku;
    private final String mTitle;
    private final String mDescription;
    private final String mPrice;
    private final String mCurrencyCode;
    private final long mPriceMicros;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.getString("productId");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mCurrencyCode = o.optString("price_currency_code");
        mPriceMicros = o.optLong("price_amount_micros");
    }

    public String getSku() {
        return mSku;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The formatted price, with its currency sign. */
    public String getPrice() {
        return mPrice;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    /** A price of 1,990,000 micros is 199 cents. */
    public int getPriceInCents() {
        // Integer division truncates: 990,000 micros gives 99 cents, and a missing price gives 0.
        return (int) (mPriceMicros / 10000);
    }
}
