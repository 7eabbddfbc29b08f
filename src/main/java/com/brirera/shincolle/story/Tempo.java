package com.brirera.shincolle.story;

import com.brirera.shincolle.handler.ConfigHandler;

import net.minecraft.server.level.ServerPlayer;

/** Timing policy for counterattacks and map events.  Pure policy - the
 *  invasion itself is {@code Invasion}'s job. */
public final class Tempo {

    private Tempo() {}

    /** A random roll against the configured counterattack chance (percent). */
    public static boolean counterattacks(ServerPlayer p) {
        // The roll is 0–99, so a chance of 0 never fires and 100 always does.
        return p.getRandom().nextInt(100) < ConfigHandler.counterChance;
    }

    /** May a map event launch now?  False during any invasion, while a
     *  battle resolves, inside the configured gap since the last event,
     *  or inside that same gap after the last invasion's fight ended. */
    public static boolean eventMay(ServerPlayer p, long now) {
        StoryData.Story s = StoryHelper.story(p);
        // Minutes to ticks, at 1200 ticks each.
        long gap = ConfigHandler.eventGapMinutes * 1200L;
        if (Invasion.is(s.mission) || Battle.inBattle(s.mission)) return false;
        if (now - s.eventAt < gap) return false;
        // This assumes calmUntil was stored as the fight's end plus the calm period. A calmUntil
        // of 0 skips this gap.
        long fightEnded = s.calmUntil - ConfigHandler.invasionCalmMinutes * 1200L;
        if (s.calmUntil > 0 && now - fightEnded < gap) return false;
        return true;
    }

    /**
     * Records the launch time that eventMay measures the gap from, and marks the data dirty.
     */
    public static void evented(ServerPlayer p, long now) {
        StoryHelper.story(p).eventAt = now;
        StoryHelper.markDirty(p);
    }
}
