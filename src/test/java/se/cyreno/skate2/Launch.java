/*
 * Walks through a start of the app and prints what happens instead of asserting. The launcher,
 * with the OBB download service bound in process, meets a refused licence and opens the store
 * page. The game then starts with two billing products on offer, requests sign-in, sets up the
 * shop the engine was handed, waits for the product fetch, tries the promo popup and dumps every
 * engine call. The service binding and store products must exist before their activities are
 * built, and the shop exists only after the game's setup has made the initJNI call.
 */
package se.cyreno.skate2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.vending.billing.PlayBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import engine.Engine;
import se.cyreno.gameservices.GameServices;
import se.cyreno.iap.IAPShop;
import se.cyreno.iap.ShopItem;
import se.cyreno.selfpromo.BMX2YoutubePopup;
import se.cyreno.skate2.obb.DownloaderActivity;
import se.cyreno.skate2.obb.OBBDownloaderService;

/**
 * The start example (mvn -B test -Dtest=Launch): Android starts the launcher, then, behind the
 * licence check, the game screen, where this does the engine's part once per area.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        System.out.println("== Launcher: " + DownloaderActivity.class.getName());
        // Mapping the service intent to a real service's binder lets the launcher's bindService
        // connect without a device.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OBBDownloaderService.class),
                new ComponentName(app, OBBDownloaderService.class),
                Robolectric.setupService(OBBDownloaderService.class).onBind(null));
        DownloaderActivity launcher = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("licence check refused; store page opened: " + shadowOf(app).getNextStartedActivity().getData());
        System.out.println("download status: " + ((TextView) launcher.findViewById(R.id.textViewStatus)).getText());
        // The started-activity queue is read in order, so the store page was already taken above
        // and this prints whatever the launcher started next.
        System.out.println("launcher closing: " + launcher.isFinishing() + "; next screen: " + shadowOf(app).getNextStartedActivity());

        System.out.println("== Behind the licence check: " + MainActivity.class.getName());
        PlayBillingService store = new PlayBillingService(app);
        store.addProduct("coins", "Coins", "A bag of coins", 990000, "USD");
        store.addProduct("board", "Board", "A new board", 1990000, "USD");
        MainActivity game = Robolectric.buildActivity(MainActivity.class).setup().get();

        GameServices services = new GameServices(game, 1);
        services.signIn();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("sign-in screen requested: " + shadowOf(game).getNextStartedActivityForResult().intent);

        // Each recorded call starts with its name, so index 1 is the first argument: the IAPShop
        // the game passed to the engine.
        IAPShop shop = (IAPShop) Host.calls("initJNI").get(0)[1];
        shop.addItem("coins");
        shop.addItem("board");
        shop.setupIAP();
        // Either outcome ends the wait, so the walk-through goes on when the fetch fails;
        // Host.waitFor gives up after 1000 rounds.
        Host.waitFor(() -> !Host.calls("onFetchSuccess").isEmpty() || !Host.calls("onFetchFailed").isEmpty());

        BMX2YoutubePopup.show(game, game.getWindow().getDecorView(), 4f);
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        System.out.println("promo popup showing: " + (popup != null && popup.isShowing()));

        System.out.println("== Calls the engine received");
        // Holds the list's lock while iterating, as Host.calls does, so the app's threads cannot
        // add a call mid-loop.
        synchronized (Engine.calls) {
            for (Object[] call : Engine.calls)
                System.out.println(describe(call));
        }
    }

    /**
     * Arrays are joined with commas after each element is formatted, so a ShopItem inside prints
     * as its id, quoted title and price; anything else goes through String.valueOf, null included.
     */
    private static String describe(Object value) {
        if (value instanceof ShopItem) {
            ShopItem item = (ShopItem) value;
            return item.itemID + " \"" + item.title + "\" " + item.price;
        }
        if (value instanceof Object[]) {
            List<String> parts = new ArrayList<>();
            for (Object part : (Object[]) value)
                parts.add(describe(part));
            return String.join(", ", parts);
        }
        return String.valueOf(value);
    }
}
