package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;

/** Garrison ticker — bases do not stay empty.
 *
 *  Every {@value EVERY} ticks (on a per-player stagger), the sites near
 *  each player refill toward their garrison size with faction soldiers,
 *  tagged with the faction's garrison tag. */
public final class Garrison {

    /** Ticks between refills around one player. */
    public static final int EVERY = 2400;

    private Garrison() {}

    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("garrison", () -> tick(server)));
    }

    private static void tick(MinecraftServer server) {
        int t = server.getTickCount();
        // Runs only when t % 200 == 117, once every 200 ticks.
        if (t % 200 != 117) return;
        ServerLevel ow = server.overworld();
        // Refill only around real players.
        for (ServerPlayer sp : ow.players()) {
            // t / 200 steps by one per run. Modulo 12 picks each player on one run in twelve, 12 ×
            // 200 = 2400 = EVERY. floorMod keeps negative hash codes in range.
            int h = java.lang.Math.floorMod(t / 200 + sp.getUUID().hashCode(), 12);
            if (h != 0) continue; // each player's surroundings: every 2 min
            // Factions 0 and 1 are each checked for a site near the player.
            for (int f = 0; f < 2; f++) {
                SiteIndex.Site st = StoryHelper.site(ow, sp.blockPosition(), f, 0, 128);
                if (st == null) continue;
                refill(ow, (int) java.lang.Math.floor(st.x()), st.info().floor(),
                    (int) java.lang.Math.floor(st.z()), f, StoryHelper.kindOf(st));
            }
        }
    }

    /** Garrison size for a site kind. */
    public static int soldiers(String kind) {
        // A null or unknown kind gets the default of 4.
        return switch (kind == null ? "" : kind) {
            case "city" -> 6;
            case "citadel" -> 8;
            case "lab" -> 2;
            default -> 4;
        };
    }

    /** Spawn what is missing. Returns true when anyone was added. */
    public static boolean refill(ServerLevel level, int x, int y, int z, int faction, String kind) {
        BlockPos c = new BlockPos(x, y, z);
        // Unloaded or defeated sites are never refilled.
        if (!level.hasChunkAt(c) || SiteState.get(level.getServer()).isDefeated(x, z)) return false;
        // A site mid-battle or resting gets no reinforcements.
        if (battleAt(level.getServer(), x, z)
                || SiteState.get(level.getServer()).resting(x, z, level.getGameTime())) return false;
        int r = Battle.reach(kind);
        String tag = Battle.garrisonTag(faction);
        // Counts only this faction's living garrison within reach sideways and 24 blocks up or
        // down. Surrendered soldiers, architects and pilots do not count.
        java.util.List<EntitySoldierMob> people = level.getEntitiesOfClass(EntitySoldierMob.class,
            new net.minecraft.world.phys.AABB(c).inflate(r, 24, r),
            e -> e.isAlive() && e.entityTags().contains(tag)
                && !e.isSurrendered()
                && !(e instanceof EntityArchitect)
                && !e.entityTags().contains("sc_pilot"));
        // Leaders and scientists do not count toward the garrison size.
        boolean leader = people.stream().anyMatch(e -> e instanceof EntityCampLeader);
        long soldiers = people.stream().filter(e -> !(e instanceof EntityCampLeader)
            && !(e instanceof com.brirera.shincolle.entity.soldier.EntityScientist)).count();
        // A camp with no leader gets a leader first, even when its soldiers are full.
        boolean needLeader = "camp".equals(kind) && !leader;
        // At most one soldier is added per call. An empty city needs six visits to fill.
        if (!needLeader && soldiers >= soldiers(kind)) return false;
        BlockPos at = spot(level, c);
        // Never spawn within 24 blocks of a player — a soldier that pops in
        // front of you is worse than an empty tower.
        if (at == null || level.getNearestPlayer(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 24, false) != null) return false;
        com.brirera.shincolle.entity.soldier.EntitySoldierMob s =
            needLeader ? new com.brirera.shincolle.entity.soldier.EntityCampLeader(level)
                       : new com.brirera.shincolle.entity.soldier.EntitySoldierMob(level);
        s.setSpawnFaction(faction);
        s.setLookWorldgen(com.brirera.shincolle.entity.soldier.SoldierLook.random(
            new java.util.Random(level.getRandom().nextLong()), faction));
        s.addTag(tag);
        if (s instanceof com.brirera.shincolle.entity.soldier.EntityCampLeader l) {
            l.initAttrs(2);
            l.setHome(c);
        }
        s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, level.getRandom().nextFloat() * 360f, 0);
        // Persistence is set after spawn setup so the garrison does not despawn.
        s.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        s.setPersistenceRequired();
        // Returns false if the level refuses the entity.
        return level.addFreshEntity(s);
    }

    /** A site is at war while some story mission is mid-fight on it. */
    private static boolean battleAt(MinecraftServer server, int x, int z) {
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            com.brirera.shincolle.story.StoryData.Mission m = StoryHelper.story(sp).mission;
            if (!m.active()) continue;
            // Only mission types 3, 4 and 8 at Stage 1 count. The 96-block test is a square on x
            // and z, not a circle.
            if ((m.type == 3
                    || m.type == 4
                    || m.type == 8)
                    && m.extra.getIntOr("Stage", 0) == 1
                    && java.lang.Math.abs(m.x - x) < 96 && java.lang.Math.abs(m.z - z) < 96) return true;
        }
        return false;
    }

    /** A dry spot within 3-12 blocks of the site. */
    private static BlockPos spot(ServerLevel level, BlockPos c) {
        // Up to 16 random tries; returns null if none fits.
        for (int k = 0; k < 16; k++) {
            double a = level.getRandom().nextDouble() * java.lang.Math.PI * 2;
            // Distance falls in [3, 12) blocks from the centre.
            double r = 3 + level.getRandom().nextDouble() * 9;
            int x = c.getX() + (int) java.lang.Math.round(java.lang.Math.cos(a) * r);
            int z = c.getZ() + (int) java.lang.Math.round(java.lang.Math.sin(a) * r);
            // Heights are tried nearest first, from 2 below to 3 above the site floor.
            for (int d : new int[] {0, 1, -1, 2, -2, 3}) {
                BlockPos b = new BlockPos(x, c.getY() + d, z);
                var under = level.getBlockState(b.below());
                // Standing on leaves is not standing on a floor.
                if (!under.isAir() && !under.is(net.minecraft.tags.BlockTags.LEAVES)
                    && under.isFaceSturdy(level, b.below(), net.minecraft.core.Direction.UP)
                    && level.getBlockState(b).getCollisionShape(level, b).isEmpty()
                    && level.getBlockState(b.above()).getCollisionShape(level, b.above()).isEmpty()
                    && level.getFluidState(b).isEmpty()) return b;
            }
        }
        return null;
    }
}
