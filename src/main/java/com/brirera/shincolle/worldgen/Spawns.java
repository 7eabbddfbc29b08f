/*
 * Builds the mobs that world generation puts at a faction site: soldiers, leaders, scientists,
 * weapon bosses, villagers, guards and ship captains. Every factory hands its mob to place, which
 * positions it, pins it in the world and finalizes it before adding it. Soldier-style looks and
 * captain picks come from caller-supplied seeds, so the same seed gives the same result. Captain
 * selection reads the lazily built originals lists, then filters them against saved ownership data
 * and prologue reservations before a seeded pick.
 */
package com.brirera.shincolle.worldgen;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.npc.EntityFactionVillager;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.EntityScientist;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.reference.Values;
import com.brirera.shincolle.story.ProjectHelper;
import com.brirera.shincolle.story.Prologue;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalStars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Chunk-gen factories. Entities are created directly, finalized as
 * structure spawns and kept persistent.
 */
public final class Spawns {

    /** trades each entity villager can stand for */
    private static final ResourceKey<VillagerProfession>[] TRADES = new ResourceKey[] {
        VillagerProfession.ARMORER, VillagerProfession.WEAPONSMITH,
        VillagerProfession.TOOLSMITH, VillagerProfession.CARTOGRAPHER,
        VillagerProfession.CLERIC, VillagerProfession.FISHERMAN,
        VillagerProfession.LIBRARIAN, VillagerProfession.MASON,
        VillagerProfession.BUTCHER, VillagerProfession.FLETCHER,
        VillagerProfession.LEATHERWORKER, VillagerProfession.FARMER,
        VillagerProfession.SHEPHERD };

    /**
     * Cache for originalsOf, null until its first call. Both arrays hold class ids in ascending
     * order.
     */
    private static volatile int[][] ORIGINALS; // index 1 = faction 1, 0 = the rest, built lazily

    private Spawns() {}

    /** common finishing + add */
    public static void place(WorldGenLevel level, Mob mob, double x, double y, double z, float yaw) {
        // Pitch is fixed at 0. Head and body rotations are set on their own so they match yaw as
        // well.
        mob.snapTo(x, y, z, yaw, 0F);
        mob.setYHeadRot(yaw);
        mob.setYBodyRot(yaw);
        // Set before finalizeSpawn and the add, so the mob is never eligible for natural despawn.
        mob.setPersistenceRequired();
        // Difficulty is sampled at the block containing the spawn point. No group data is passed.
        mob.finalizeSpawn(level, level.getCurrentDifficultyAt(BlockPos.containing(x, y, z)),
            EntitySpawnReason.STRUCTURE, null);
        level.addFreshEntityWithPassengers(mob);
    }

    /** mark an entity as a garrison of its faction */
    private static void garrison(Entity e, int faction) {
        // For example, faction 1 yields the tag sc_garrison_1.
        e.addTag("sc_garrison_" + faction);
    }

    /* ---------- grunts & specials ---------- */

    public static void soldier(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, long seed, int rank) {
        ServerLevel sl = level.getLevel();

        EntitySoldierMob m = new EntitySoldierMob(sl);
        m.setSpawnFaction(faction);
        // A fresh Random from the seed means an equal seed and faction give an equal look.
        m.setLookWorldgen(SoldierLook.random(new Random(seed), faction));
        garrison(m, faction);
        // A rank of 0 or below keeps the mob's default attributes.
        if (rank > 0) m.initAttrs(rank);
        place(level, m, x, y, z, yaw);
    }

    /** the faction's weapon boss for this site */
    public static void weapon(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, int chunkX, int chunkZ) {
        ServerLevel sl = level.getLevel();

        // The cast expects the type from weaponOf to build an EntityBoss. create may give null,
        // which is handled next.
        EntityBoss w = (EntityBoss) ProjectHelper.weaponOf(faction, chunkX, chunkZ)
            .create(sl, EntitySpawnReason.EVENT);
        if (w == null) return;

        // Runs before place, so the complex setup is already present when finalizeSpawn runs and
        // the entity is added.
        w.setupInComplex(BlockPos.containing(x, y, z), chunkX, chunkZ);
        place(level, w, x, y, z, yaw);
    }

    public static void leader(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, long seed) {
        ServerLevel sl = level.getLevel();

        EntityCampLeader l = new EntityCampLeader(sl);
        l.setSpawnFaction(faction);
        l.setLookWorldgen(SoldierLook.random(new Random(seed), faction));
        garrison(l, faction);
        // Leaders always get rank 2 attributes. Their home is the block they spawn in.
        l.initAttrs(2);
        l.setHome(BlockPos.containing(x, y, z));
        place(level, l, x, y, z, yaw);
    }

    /* ---------- scientists ---------- */

    public static void scientist(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, long seed, BlockPos lab) {
        ServerLevel sl = level.getLevel();

        EntityScientist s = new EntityScientist(sl);
        s.setSpawnFaction(faction);
        Random r = new Random(seed);
        // Arguments are evaluated left to right, so nextBoolean picks the sex before
        // SoldierLook.random draws from the same Random.
        s.setLookWorldgen(SoldierLook.random(r, faction, r.nextBoolean() ? SoldierLook.MALE : SoldierLook.FEMALE));
        garrison(s, faction);
        s.setLab(lab);
        place(level, s, x, y, z, yaw);
    }

    /* ---------- entity villagers + guards ---------- */

    public static void villager(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, Random rng) {
        // The trade is drawn before the level, so the rng order matters for reproducibility. The
        // last argument ranges from 1 to 3.
        ResourceKey<VillagerProfession> trade = TRADES[rng.nextInt(TRADES.length)];
        EntityFactionVillager v = EntityFactionVillager.create(level.getLevel(),
            BlockPos.containing(x, y, z), faction, trade, 1 + rng.nextInt(3));
        place(level, v, x, y, z, yaw);
    }

    /** faction 0 gets pillagers (sometimes a vindicator), the others iron golems */
    public static void guard(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, Random rng) {
        ServerLevel sl = level.getLevel();

        // rng is consumed only for ABYSSAL. nextInt(4) == 0 gives a vindicator about one time in
        // four; otherwise a pillager.
        Mob m = faction == FactionHelper.ABYSSAL
            ? (rng.nextInt(4) == 0
                ? (Mob) EntityTypes.VINDICATOR.create(sl, EntitySpawnReason.EVENT)
                : (Mob) EntityTypes.PILLAGER.create(sl, EntitySpawnReason.EVENT))
            : (Mob) EntityTypes.IRON_GOLEM.create(sl, EntitySpawnReason.EVENT);
        // If create gives null, nothing is tagged or placed.
        if (m == null) return;
        garrison(m, faction);
        place(level, m, x, y, z, yaw);
    }

    /* ---------- captains ---------- */

    /** original classes with stars and a spawnable entity, for the given faction */
    public static int[] originalsOf(int faction) {
        // Reads the volatile field once, so the null check and the return use the same array pair.
        int[][] lists = ORIGINALS;
        if (lists == null) {
            List<Integer> de = new ArrayList<>();
            List<Integer> ne = new ArrayList<>();
            for (int c : Values.ShipAttrMap.keySet()) {
                // classes without stars never captain anything
                if (OriginalStars.of(c) <= 0) continue;
                // Classes whose spawn name maps to no entity type are dropped, because a captain
                // could not be created for them.
                if (LegacyEntities.type(ShipCalc.getEntityToSpawnName(c)) == null) continue;
                (FactionHelper.factionOfClass(c) == FactionHelper.KANMUSU ? ne : de).add(c);
            }
            // sorted so the order does not depend on map iteration
            de.sort(Integer::compare);
            ne.sort(Integer::compare);
            // Index 0 holds every non-KANMUSU class, index 1 the KANMUSU classes.
            lists = new int[][] { de.stream().mapToInt(Integer::intValue).toArray(),
                ne.stream().mapToInt(Integer::intValue).toArray() };
            ORIGINALS = lists;
        }
        // Any faction other than KANMUSU shares list 0.
        return lists[faction == FactionHelper.KANMUSU ? 1 : 0];
    }

    /** one random captain in slot 0 */
    public static PlayableShipEntity captain(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, Random rng, int lv, int tier) {
        // Uses one long from rng as the seed, so the pick is fixed by the caller's rng state.
        return captain(level, faction, x, y, z, yaw, rng.nextLong(), 0, lv, tier);
    }

    /** a captain keyed to its slot. Candidates need at least the given stars;
     * if too few exist for the slot, any free original may stand in. */
    public static PlayableShipEntity captain(WorldGenLevel level, int faction,
            double x, double y, double z, float yaw, long seed, int slot, int lv, int tier) {
        // An empty pool, for example when no class has stars, yields no captain.
        int[] pool = originalsOf(faction);
        if (pool.length == 0) return null;

        // skip originals that are held and not released
        IntPredicate spare = id -> true;
        // If server data is missing or throws, spare stays permissive and every original counts as
        // free.
        try {
            OriginalsData codex =
                level.getServer() == null ? null
                    : OriginalsData.get(level.getServer());
            if (codex != null) spare = id -> {
                // An id with no entry was never held, so it is free.
                OriginalsData.Entry e = codex.get(id);
                return e == null || e.released;
            };
        } catch (Exception ignored) {}

        List<Integer> cand = new ArrayList<>();
        // First pass: free, unreserved originals that meet the star tier, in ascending pool order.
        for (int c : pool) if (OriginalStars.of(c) >= tier
                && spare.test(c) && !Prologue.reserved(c)) cand.add(c);
        // With too few candidates, for example slot 1 with one match, the remaining free originals
        // are appended regardless of stars.
        if (cand.size() <= slot) for (int c : pool)
            if (!cand.contains(c) && spare.test(c) && !Prologue.reserved(c)) cand.add(c);
        if (cand.isEmpty()) return null;

        // slot 0 is male on a third of seeds, slot 1 takes the opposite;
        // falls back to the whole list when no candidate matches
        boolean male = slot == 0 ? Math.floorMod(seed, 3) == 0
                             : slot == 1 && Math.floorMod(seed, 3) != 0;
        List<Integer> fit = new ArrayList<>(cand);
        fit.removeIf(c -> EntityMaleOriginal.isMaleClass(c) != male);
        if (!fit.isEmpty()) cand = fit;

        // The shuffle seed differs by sex, so an equal seed and slot give an equal order.
        Collections.shuffle(cand, new Random(seed ^ (male ? 0x4D414CL : 0L)));
        // The modulo wraps large slots. For example, slot 3 with two candidates takes index 1.
        int cls = cand.get(slot % cand.size());
        EntityType<?> t = LegacyEntities.type(ShipCalc.getEntityToSpawnName(cls));
        Entity e = t == null ? null : t.create(level.getLevel(), EntitySpawnReason.EVENT);
        // The pattern test rejects both a null entity and a type that is not a PlayableShipEntity.
        if (!(e instanceof PlayableShipEntity ship)) return null;

        // Runs before place, so the captain setup is in effect when finalizeSpawn runs.
        CaptainHelper.makeCaptain(ship, faction, BlockPos.containing(x, y, z), lv);

        place(level, ship, x, y, z, yaw);
        return ship;
    }

    /* ---------- professions ---------- */

    public static ResourceKey<VillagerProfession> profession(Random rng) {
        // Makes the same single draw over TRADES that villager uses.
        return TRADES[rng.nextInt(TRADES.length)];
    }
}
