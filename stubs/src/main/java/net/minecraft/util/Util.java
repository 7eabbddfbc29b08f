// Stand-in for the game API: small general helpers.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    /**
     * Unbounded, unlike the game's processor-sized pool.
     */
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Worker-Main");
        t.setDaemon(true);
        return t;
    });

    private Util() {}

    public static ExecutorService backgroundExecutor() { return BACKGROUND; }
}
