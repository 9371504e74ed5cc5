// Stand-in for the game's native C++ engine, which is not here: its shadows (ShadowGameServices,
// ShadowIAPShop) receive each native call and keep it here.
package engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Engine {
    /** Each call that the engine received: its name, then its arguments. */
    public static final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    static void record(Object... call) {
        calls.add(call);
    }
}
