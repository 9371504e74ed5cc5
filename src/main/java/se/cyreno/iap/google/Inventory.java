/*
 * Holds what one inventory query found, in two maps keyed by sku: IabHelper fills them and callers
 * read them. Insertion order is kept, so the list methods return entries in the order the service
 * reported them. Both list methods return new lists. A second entry for the same sku replaces the
 * first.
 */
package se.cyreno.iap.google;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The store's items and the owned purchases, as the last query found them. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new LinkedHashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public List<String> getAllOwnedSkus() {
        return new ArrayList<>(mPurchaseMap.keySet());
    }

    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<>(mSkuMap.values());
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
