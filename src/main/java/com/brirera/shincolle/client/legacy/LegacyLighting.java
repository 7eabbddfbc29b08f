/*
 * Three static lighting entry points with empty bodies; calling any of them changes no render
 * state.
 */
package com.brirera.shincolle.client.legacy;

public final class LegacyLighting {

    private LegacyLighting() {}

    /** No-op. */
    public static void enableStandardItemLighting() {}

    /** No-op. */
    public static void enableGUIStandardItemLighting() {}

    /** No-op; nothing to restore. */
    public static void disableStandardItemLighting() {}
}
