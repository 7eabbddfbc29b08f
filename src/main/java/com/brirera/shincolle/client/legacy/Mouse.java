package com.brirera.shincolle.client.legacy;

/**
 * Scroll-wheel-only stand-in for {@code org.lwjgl.input.Mouse}. The stored value
 * is cleared on the first poll, so a notch is consumed once.
 */
public final class Mouse {

    private Mouse() {}

    // ===== state =====

    /** Pending scroll notches. */
    private static int wheel;

    /**
     * This overwrites rather than adds, so a second notch before a poll replaces the first.
     */
    public static void setEventDWheel(int value) { wheel = value; }

    /** Returns the pending scroll notches and clears them. */
    public static int getEventDWheel() { int w = wheel; wheel = 0; return w; }

    /**
     * Same as getEventDWheel, so it also clears the pending value.
     */
    public static int getDWheel() { return getEventDWheel(); }
}
