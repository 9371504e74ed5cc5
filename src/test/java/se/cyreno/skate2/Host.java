package se.cyreno.skate2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import engine.Engine;

/** The host's part of the tests: waiting for the app's threads and reading the engine's calls. */
public class Host {

    /** Runs the main looper until the condition holds; the GL and background threads run alone. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The arguments of each call the engine received under that name, oldest first. */
    public static List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        synchronized (Engine.calls) {
            for (Object[] call : Engine.calls)
                if (call[0].equals(name)) found.add(call);
        }
        return found;
    }

    /** Waits for the engine's next call under that name (after `seen` of them) and returns it. */
    public static Object[] awaitCall(String name, int seen) throws InterruptedException {
        waitFor(() -> calls(name).size() > seen);
        return calls(name).get(seen);
    }
}
