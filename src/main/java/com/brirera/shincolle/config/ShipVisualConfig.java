/*
 * Defines the display settings at the root of their config, with no section, and reads them for
 * rendering code. Boolean and integer options have their own getters, each falling back to a
 * literal default until SPEC is loaded. The held-item and HUD double values are read through
 * value, where the caller supplies the fallback.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Display options: name tags, damage particles, team circles, the held item and the riding HUD.
 */
public final class ShipVisualConfig {

    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ALWAYS_SHOW_NAMES;
    public static final ModConfigSpec.BooleanValue DAMAGE_PARTICLES;
    public static final ModConfigSpec.BooleanValue ALWAYS_SHOW_TEAM_CIRCLES;
    public static final ModConfigSpec.BooleanValue VORTEX_DEPTH;
    public static final ModConfigSpec.IntValue NAME_DISTANCE;
    public static final ModConfigSpec.IntValue RADAR_UPDATE;
    public static final ModConfigSpec.DoubleValue HELD_SCALE;
    public static final ModConfigSpec.DoubleValue HELD_X;
    public static final ModConfigSpec.DoubleValue HELD_Y;
    public static final ModConfigSpec.DoubleValue HELD_Z;
    public static final ModConfigSpec.DoubleValue HUD_X;
    public static final ModConfigSpec.DoubleValue HUD_Y;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        ALWAYS_SHOW_NAMES = b.define("alwaysShowNames", true);
        NAME_DISTANCE = b.defineInRange("nameDistance", 16, 1, 64);
        DAMAGE_PARTICLES = b.define("damageParticles", true);
        ALWAYS_SHOW_TEAM_CIRCLES = b.define("alwaysShowTeamCircles", false);
        VORTEX_DEPTH = b.define("vortexDepth", false);
        // Radar refresh interval in ticks: the default 64 is 3.2 seconds at 20 ticks per second,
        // and the minimum is once a second.
        RADAR_UPDATE = b.defineInRange("radarUpdateTicks", 64, 20, 6000);
        HELD_SCALE = b.defineInRange("heldItemScale", 2.5D, 0.01D, 10.0D);
        HELD_X = b.defineInRange("heldItemOffsetX", 0.0D, -10.0D, 10.0D);
        HELD_Y = b.defineInRange("heldItemOffsetY", 0.0D, -10.0D, 10.0D);
        HELD_Z = b.defineInRange("heldItemOffsetZ", 0.0D, -10.0D, 10.0D);
        HUD_X = b.comment("Riding skill HUD anchor as a fraction of screen width.").defineInRange("hudX", 0.5D, 0.0D, 1.0D);
        HUD_Y = b.defineInRange("hudY", 0.6D, 0.0D, 1.0D);
        SPEC = b.build();
    }

    private ShipVisualConfig() {
    }

    /**
     * The caller's fallback should equal the defineInRange default of the value passed, for
     * example 2.5 for HELD_SCALE, so results do not jump when the spec loads.
     */
    public static double value(ModConfigSpec.DoubleValue value, double fallback) {
        return SPEC.isLoaded() ? value.get() : fallback;
    }

    public static boolean alwaysShowNames() {
        // Names and damage particles default on before loading, written as not loaded or value;
        // team circles and vortex depth default off, written as loaded and value.
        return !SPEC.isLoaded() || ALWAYS_SHOW_NAMES.get();
    }

    public static int nameDistance() {
        return SPEC.isLoaded() ? NAME_DISTANCE.get() : 16;
    }

    public static boolean alwaysShowTeamCircles() {
        return SPEC.isLoaded() && ALWAYS_SHOW_TEAM_CIRCLES.get();
    }

    public static boolean vortexDepth() {
        return SPEC.isLoaded() && VORTEX_DEPTH.get();
    }

    public static int radarUpdateTicks() {
        return SPEC.isLoaded() ? RADAR_UPDATE.get() : 64;
    }

    public static boolean damageParticles() {
        return !SPEC.isLoaded() || DAMAGE_PARTICLES.get();
    }
}
