/*
 * Runs the IAP shop against a local fake of the Play billing service, which sells coins and board
 * with prices given in micros. Each test starts MainActivity, whose onCreate hands a new shop to
 * the engine through initJNI. The helper takes that shop, adds the items and sets it up, then
 * waits until the fetch succeeds or fails. A purchase succeeds only after payNextPurchase, and
 * analytics business events are checked for paid purchases.
 */
package se.cyreno.iap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.android.vending.billing.PlayBillingService;
import com.gameanalytics.sdk.GameAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import engine.Engine;
import se.cyreno.skate2.Host;
import se.cyreno.skate2.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class IAPShopTest {
    private PlayBillingService store;
    private MainActivity game;

    @Before
    public void openStore() throws Exception {
        // Both logs are static lists, cleared so that counts start at zero in each test.
        Engine.calls.clear();
        GameAnalytics.businessEvents.clear();
        store = new PlayBillingService(RuntimeEnvironment.getApplication());
        // 990000 micros is 0.99: shown as USD 0.99 and reported to analytics as 99 cents.
        store.addProduct("coins", "Coins", "A bag of coins", 990000, "USD");
        store.addProduct("board", "Board", "A new board", 1990000, "USD");
    }

    /** Starts the game screen; as the engine does, adds the items to its shop and sets it up. */
    private IAPShop startShop(String... skus) throws InterruptedException {
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<Object[]> inits = Host.calls("initJNI");
        // The newest initJNI entry is the shop of the activity that was just created.
        IAPShop shop = (IAPShop) inits.get(inits.size() - 1)[1];
        for (String sku : skus)
            shop.addItem(sku);
        shop.setupIAP();
        // The fetch finishes off the test thread, so the test polls until either outcome is
        // recorded.
        Host.waitFor(() -> !Host.calls("onFetchSuccess").isEmpty() || !Host.calls("onFetchFailed").isEmpty());
        return shop;
    }

    private void buy(IAPShop shop, String sku) throws Exception {
        shop.buyItem(sku, "main_shop");
        // The fake store answers the purchase screen that buyItem opened on this activity.
        store.answerPurchaseScreen(game);
    }

    @Test
    public void setupFetchesTheItemsAndTheOwnedOnes() throws Exception {
        IAPShop shop = startShop("coins", "board");
        Object[] items = (Object[]) Host.calls("onFetchSuccess").get(0)[1];
        assertEquals(2, items.length);
        for (int i = 0; i < 2; i++) {
            ShopItem item = (ShopItem) items[i];
            assertArrayEquals(new String[][] {{"coins", "Coins", "USD 0.99"}, {"board", "Board", "USD 1.99"}}[i],
                    new String[] {item.itemID, item.title, item.price});
        }
        store.payNextPurchase();
        buy(shop, "board");

        // The next start of the game finds the board owned.
        Engine.calls.clear();
        // A fresh start with a cleared log fetches again and reports the owned board as purchase
        // success 0.
        startShop("coins", "board");
        assertEquals(1, Host.calls("onFetchSuccess").size());
        assertEquals("board", Host.awaitCall("onPurchaseSuccess", 0)[1]);
    }

    @Test
    public void itemsTheStoreDoesNotKnowFailTheFetch() throws Exception {
        // gold is not among the store's products, so the whole fetch fails.
        startShop("gold");
        assertEquals(1, Host.calls("onFetchFailed").size());
    }

    @Test
    public void buyingNeedsPaymentAndAnOwnedItemCountsAsBought() throws Exception {
        IAPShop shop = startShop("coins", "board");
        buy(shop, "coins");
        // Without payNextPurchase the purchase fails and is reported with the sku and an empty
        // string.
        assertArrayEquals(new Object[] {"onPurchaseFailed", "coins", ""}, Host.calls("onPurchaseFailed").get(0));
        assertEquals(0, Host.calls("onPurchaseSuccess").size());

        store.payNextPurchase();
        buy(shop, "coins");
        assertEquals("coins", Host.calls("onPurchaseSuccess").get(0)[1]);
        // One business event per paid purchase: currency, price in cents (990000 / 10000 = 99),
        // "purchase", the sku, and the place passed to buyItem.
        assertEquals(1, GameAnalytics.businessEvents.size());
        Object[] event = GameAnalytics.businessEvents.get(0);
        assertArrayEquals(new Object[] {"USD", 99, "purchase", "coins", "main_shop"},
                new Object[] {event[0], event[1], event[2], event[3], event[4]});

        shop.buyItem("coins", "main_shop"); // already owned: answered without the purchase screen
        assertEquals("coins", Host.calls("onPurchaseSuccess").get(1)[1]);
        // Still one event, since the already-owned answer is not sent to analytics.
        assertEquals(1, GameAnalytics.businessEvents.size());

        shop.consumeItem("coins");
        assertEquals("coins", Host.awaitCall("onConsumeSuccess", 0)[1]);
        shop.consumeItem("coins"); // that purchase is gone
        assertEquals("coins", Host.awaitCall("onConsumeFailed", 0)[1]);
    }
}
