package com.brirera.shincolle.utility;

/**
 * Runs one system's share of a server tick; an exception is logged under the system's name so
 * the other systems on the same tick still run.
 */
public final class SafeTick {
    private SafeTick() {}

    public static void run(String name, Runnable body) {
        try {
            body.run();
        } catch (RuntimeException e) {
            LogHelper.info("EXCEPTION: tick " + name + ": " + e);
        }
    }
}
