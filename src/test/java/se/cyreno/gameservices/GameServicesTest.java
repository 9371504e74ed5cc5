/*
 * Runs MainActivity under Robolectric and drives GameServices the way the engine would, checking
 * the callbacks recorded through Host. Each test starts from a cleared call log and a GameServices
 * built with 42, a number that comes back as the first argument of its callbacks. Work posted to
 * the main looper only happens when the test idles it. The tests cover sign-in through the screen
 * and silently, achievements and leaderboard ranking, and image downloads from a local HTTP
 * server. Counting the server's requests shows the size and eviction order of the image cache.
 */
package se.cyreno.gameservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import engine.Engine;
import se.cyreno.skate2.Host;
import se.cyreno.skate2.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {
    private MainActivity game;
    private GameServices services;

    @Before
    public void startGame() {
        // Clearing the log makes the call indexes passed to Host.awaitCall count from zero in each
        // test.
        Engine.calls.clear();
        game = Robolectric.buildActivity(MainActivity.class).setup().get();
        services = new GameServices(game, 42);
    }

    @After
    public void signOut() {
        // Signing out after each test stops the last account from letting the next test sign in
        // silently.
        services.signOut();
        idle();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, which Robolectric otherwise leaves queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the sign-in screen, where the user picks this account. */
    private void signInAs(String id, String name, String photoUrl) throws InterruptedException {
        // The number of completions so far is the index of the one this sign-in should produce.
        int seen = Host.calls("onAuthComplete").size();
        services.signIn();
        idle();
        // signIn must have opened the sign-in screen under RC_SIGN_IN; receiveResult then answers
        // that request with the chosen account.
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GameServices.RC_SIGN_IN, screen.requestCode);
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, id).putExtra(GoogleSignInApi.EXTRA_DISPLAY_NAME, name)
                .putExtra(GoogleSignInApi.EXTRA_PHOTO_URL, photoUrl)
                .putExtra(GoogleSignInApi.EXTRA_SERVER_AUTH_CODE, "code-" + id));
        assertArrayEquals(new Object[] {"onAuthComplete", 42L, true}, Host.awaitCall("onAuthComplete", seen));
    }

    @Test
    public void signInThroughTheScreenThenSilently() throws Exception {
        services.signIn();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(GameServices.RC_SIGN_IN, screen.requestCode);
        // A cancelled screen reports a failed sign-in: completion 0 with false.
        shadowOf(game).receiveResult(screen.intent, Activity.RESULT_CANCELED, new Intent());
        assertArrayEquals(new Object[] {"onAuthComplete", 42L, false}, Host.awaitCall("onAuthComplete", 0));

        signInAs("p1", "Ann", null);
        assertTrue(services.isSignedIn());
        assertEquals("code-p1", services.serverAuthCode);

        // The game's next session signs in without the screen.
        services.shutdown();
        // shutdown ends the first instance; the new one's callbacks carry its own number, 43.
        GameServices next = new GameServices(game, 43);
        next.signIn();
        // Index 2, because the cancel and the sign-in through the screen were completions 0 and 1.
        assertArrayEquals(new Object[] {"onAuthComplete", 43L, true}, Host.awaitCall("onAuthComplete", 2));
        // No screen was started, so this sign-in was silent.
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        next.signOut();
        assertArrayEquals(new Object[] {"onUserSignedOut", 43L}, Host.awaitCall("onUserSignedOut", 0));
        assertFalse(next.isSignedIn());
        // Keeps the newer instance in the field, so the sign-out in @After runs on it.
        services = next;
    }

    @Test
    public void achievementsAndLeaderboards() throws Exception {
        signInAs("p1", "Ann", "http://127.0.0.1/ann.png");
        services.showAchievements();
        idle();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        services.showLeaderboard("board");
        idle();
        assertEquals("board", shadowOf(game).getNextStartedActivityForResult().intent.getStringExtra("leaderboardId"));

        services.unlockAchievement("a1");
        services.revealAchievement("a2");
        // Empty and null ids must be accepted without error and leave no state behind.
        services.revealAchievement("");
        services.unlockAchievement(null);
        AchievementsClient achievements = Games.getAchievementsClient(game, GoogleSignIn.getLastSignedInAccount(game));
        assertEquals(Integer.valueOf(AchievementsClient.STATE_UNLOCKED), achievements.getState("a1"));
        assertEquals(Integer.valueOf(AchievementsClient.STATE_REVEALED), achievements.getState("a2"));
        assertNull(achievements.getState(""));
        assertNull(achievements.getState(null));

        // Three players post scores, and only each player's best counts: p3's 50 leaves their
        // 2000. Ranking by score gives p2 3000 first, p3 2000 second and p1 1500 third.
        services.submitScore("board", 1500);
        services.signOut();
        idle();
        signInAs("p2", "Bo", null);
        services.submitScore("board", 3000);
        services.signOut();
        idle();
        signInAs("p3", "Cy", "http://127.0.0.1/cy.png");
        services.submitScore("board", 2000);
        services.submitScore("board", 50); // only the best counts

        // 7 and 5 come back unchanged as call[1] and call[2].
        services.getScoresForLeaderboard(7, "board", 10, 5);
        Object[] call = Host.awaitCall("onLeaderboardDownloaded", 0);
        assertEquals(7L, call[1]);
        assertEquals(5, call[2]);
        GameServices.ScoreEntry[] scores = (GameServices.ScoreEntry[]) call[3];
        assertEquals(3, scores.length);
        // Each row holds the id, the name, the rank, the score as text with a thousands separator,
        // and the image URL, which is null for a player without one.
        String[][] expected = {{"p2", "Bo", "1", "3,000", null}, {"p3", "Cy", "2", "2,000", "http://127.0.0.1/cy.png"},
                {"p1", "Ann", "3", "1,500", "http://127.0.0.1/ann.png"}};
        long[] raw = {3000, 2000, 1500};
        for (int i = 0; i < 3; i++) {
            GameServices.ScoreEntry s = scores[i];
            assertArrayEquals(expected[i], new String[] {s.id, s.name, s.rank, s.score, s.image});
            // rawRank and rawScore carry the same rank and score as numbers.
            assertEquals(i + 1, s.rawRank);
            assertEquals(raw[i], s.rawScore);
        }

        // Signed out, the load fails and the engine gets no rows.
        services.signOut();
        idle();
        // A failed load still calls back, with an empty array; index 1 because this is the second
        // such call.
        services.getScoresForLeaderboard(8, "board", 10, 6);
        assertEquals(0, ((GameServices.ScoreEntry[]) Host.awaitCall("onLeaderboardDownloaded", 1)[3]).length);
    }

    @Test
    public void imagesAreDownloadedAndCached() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x2 ARGB image: at 4 bytes per pixel it decodes to 32 bytes with 16 bytes per row,
        // which the callback must report along with width 4 and height 2.
        ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB), "png", png);
        AtomicInteger requests = new AtomicInteger();
        // Port 0 takes any free port; each request is counted, so cache hits can be told apart
        // from downloads.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            if (exchange.getRequestURI().getPath().startsWith("/missing")) {
                // Paths starting with /missing answer 404 with no body, which exercises the
                // failure callback.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, png.size());
                exchange.getResponseBody().write(png.toByteArray());
            }
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            String playerImage = base + "me.png";
            signInAs("p9", "Me", playerImage);
            services.downloadImage(playerImage);
            Object[] call = Host.awaitCall("onImageDownloaded", 0);
            assertEquals(playerImage, call[2]);
            assertEquals(32, ((ByteBuffer) call[3]).capacity());
            assertArrayEquals(new Object[] {4, 2, 16}, new Object[] {call[4], call[5], call[6]});

            // The second download of the same image comes from the cache, so there is still only
            // one request.
            services.downloadImage(playerImage);
            Host.awaitCall("onImageDownloaded", 1);
            assertEquals(1, requests.get());

            services.downloadImage(base + "missing.png");
            assertEquals(base + "missing.png", Host.awaitCall("onImageDownloadFailed", 0)[2]);

            // Fill the cache of 32, then use the first of the others again.
            for (int i = 1; i < 32; i++) {
                // Advancing the main looper's clock a millisecond before each download gives every
                // download a later time than the one before.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
                services.downloadImage(base + i + ".png");
                // Index i + 1, because the player's image and its cached repeat were downloads 0
                // and 1.
                Host.awaitCall("onImageDownloaded", i + 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            // Using 1.png again makes 2.png the oldest entry apart from the player's image, so
            // new.png evicts 2.png.
            services.downloadImage(base + "1.png");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            services.downloadImage(base + "new.png");
            Host.awaitCall("onImageDownloaded", 34);
            // 34 requests: the player's image, the 404, the 31 numbered images and new.png; the
            // repeat of 1.png was a cache hit.
            assertEquals(34, requests.get());

            // The player's own image is kept, and 2.png was the least recently used.
            services.downloadImage(playerImage);
            services.downloadImage(base + "1.png");
            Host.awaitCall("onImageDownloaded", 36);
            assertEquals(34, requests.get());
            services.downloadImage(base + "2.png");
            Host.awaitCall("onImageDownloaded", 37);
            // Only 2.png had to be fetched again, which makes 35.
            assertEquals(35, requests.get());
        } finally {
            server.stop(0);
        }
    }
}
