package com.brirera.shincolle.utility;

import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.story.Power;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Enemy levels scaled to the strongest nearby commander (or the strongest player online when none
 * is nearby) plus the world's age.
 */
public final class EnemyLevel {

    public static final int MAX = 100;

    private EnemyLevel() {}

    private static final int NEAR = 128;      // blocks — a commander within this counts as "nearby"
    private static final int DAYS  = 50;      // one in-game "day" is 24000 ticks; the world-age term saturates here

    /**
     * The enemy level at a position, from the power level of the strongest player nearby (or overall)
     * and the number of in-game days passed, capped at {@link #MAX}. Returns 0 when enemy levels are off.
     */
    public static int at(ServerLevel level, double nx, double nz) {
        if (!ConfigHandler.enemyLevels || level.getServer() == null) return 0;
        // Strongest nearby player in this world first; fall back to the strongest player overall.
        int near = -1, any = 0;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            int lv = Power.level(p);
            any = Math.max(any, lv);
            double dx = p.getX() - nx, dz = p.getZ() - nz;
            // Only horizontal distance counts, and only for players in the same level.
            if (p.level() == level && dx * dx + dz * dz < NEAR * NEAR) near = Math.max(near, lv);
        }
        int commander = near >= 0 ? near : any;
        // Commander power dominates, world age adds a smaller term.
        long days = Math.min((long) DAYS, level.getServer().overworld().getGameTime() / 24000L);
        // For example, commander 30 after 50 or more days gives 24 + 20 = 44.
        return Math.max(0, Math.min(MAX, Math.round(commander * 0.8F + days * 0.4F)));
    }

    /**
     * Scaling factor for an enemy level: 1 plus the level times {@code enemyLevelGrowth}.
     */
    public static float factor(int level) {
        // Negative levels count as 0. For example, level 44 with growth 0.02 gives 1.88.
        return 1.0F + Math.max(0, level) * ConfigHandler.enemyLevelGrowth;
    }
}
