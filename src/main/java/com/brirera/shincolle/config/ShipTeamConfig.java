/*
 * Defines the team settings under a team section: friendly fire, when owned ships attack players,
 * the cooldown on team changes and the ship-against-ship damage percent. Each getter returns the
 * live value once SPEC is loaded and otherwise a literal that matches its declared default.
 */
package com.brirera.shincolle.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Team relations with players and between ships.
 */
public final class ShipTeamConfig {

    public static final ModConfigSpec SPEC;
    public static final ModConfigSpec.BooleanValue FRIENDLY_FIRE;
    public static final ModConfigSpec.IntValue ATTACK_PLAYER;
    public static final ModConfigSpec.IntValue TEAM_COOLDOWN_TICKS;
    public static final ModConfigSpec.IntValue SHIP_VS_SHIP_PERCENT;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("team");
        FRIENDLY_FIRE = builder
                .comment("false: players other than the owner cannot damage ships, and ships cannot damage players or allies")
                .define("friendlyFire", true);
        ATTACK_PLAYER = builder
                .comment("Owned ships attacking players on their own: 0 never, 1 players of banned teams,",
                        "2 players not allied, 3 every player except the owner")
                .defineInRange("attackPlayer", 0, 0, 3);
        TEAM_COOLDOWN_TICKS = builder
                .comment("Ticks a player must wait after creating or disbanding a team")
                .defineInRange("teamCooldownTicks", 6000, 20, 1_728_000);
        SHIP_VS_SHIP_PERCENT = builder
                .comment("Damage between ships of admirals, as a percent: 20 means 20% (legacy DmgTaken_SvS)")
                .defineInRange("shipVersusShipDamagePercent", 100, 0, 10_000);
        builder.pop();
        SPEC = builder.build();
    }

    private ShipTeamConfig() {
    }

    public static boolean friendlyFire() {
        // Defaults to true, so friendly fire stays on until the config loads.
        return SPEC.isLoaded() ? FRIENDLY_FIRE.get() : true;
    }

    public static int attackPlayer() {
        return SPEC.isLoaded() ? ATTACK_PLAYER.get() : 0;
    }

    public static int teamCooldownTicks() {
        return SPEC.isLoaded() ? TEAM_COOLDOWN_TICKS.get() : 6000;
    }

    public static int shipVersusShipDamagePercent() {
        return SPEC.isLoaded() ? SHIP_VS_SHIP_PERCENT.get() : 100;
    }
}
