// Stand-in for the GameAnalytics service (no registry serves its SDK): it keeps each business
// event it is given, in the order given.
package com.gameanalytics.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GameAnalytics {
    /** Each event's arguments, in the order of the call. */
    public static final List<Object[]> businessEvents = Collections.synchronizedList(new ArrayList<>());

    public static void addBusinessEventWithCurrency(String currency, int amount, String itemType, String itemId,
            String cartType, String receipt, String store, String signature) {
        businessEvents.add(new Object[] {currency, amount, itemType, itemId, cartType, receipt, store, signature});
    }
}
