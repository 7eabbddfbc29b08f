/*
 * Issues and runs three kinds of story missions for a server player: a supply-cache run (type 6),
 * a recon watch on an enemy site (type 7) and a patrol of an own-faction site (type 8). Each
 * issuer fills a StoryData.Mission with target, rewards and extras, then passes it to
 * StoryHelper.assign. While the mission's Stage extra is FIELD, tick moves cache and recon
 * missions forward. The block-use and block-break hooks that init registers feed opened, which
 * checks for the cache barrel. Both outbound legs end in back, which swaps the target for the Back
 * entries that home stored when the mission was issued. placeCargo builds the barrel and signal
 * fire on first approach.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.mixin.BaseContainerBlockEntityAccessor;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Expedition missions: the supply cache (explore), reconnaissance (recon)
 * and patrol, plus the return leg they share.
 */
public final class Expedition {

    /**
     * Static members only; no instances are made.
     */
    private Expedition() {}

    /** Default recon watch and seen radii. */
    public static final int WATCH = 80, SEEN = 24;

    /** Mission stages: outbound in the field, homebound. */
    public static final int FIELD = 0, BACK = 1;

    /** The first tries keep the cache spot this clear of any other site. */
    private static final int CLEAR = 160;

    /** No enemy site this close to the cache spot. */
    private static final int ENEMY_CLEAR = 220;

    /** Lookout distance past the target's reach. */
    private static final int LOOK_OUT = 40;

    /** Landing distance past the target's reach. */
    private static final int LAND_OUT = 70;

    /** Seen radius past the target's reach. */
    private static final int SEEN_OUT = 12;

    public static void init() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            // Only server players count, so found runs on the server and never on the client.
            if (!world.isClientSide() && player instanceof ServerPlayer sp)
                opened(sp, hit.getBlockPos());
            // PASS: only observe the use, never consume it.
            return InteractionResult.PASS;
        });
        // Breaking the cache barrel counts as opening it.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, be) -> {
            // The AFTER event fires once the block is gone, so opened matches only the packed
            // position and never checks for a barrel.
            if (!world.isClientSide() && player instanceof ServerPlayer sp)
                opened(sp, pos);
        });
    }

    // ── Issue ───────────────────────────────────────────────────

    /** Cache run at a distance scaled by the tier. */
    public static boolean explore(
        ServerPlayer p, Entity giver, int faction, int tier
    ) {
        var ow = p.level().getServer().overworld();
        // A cache mission is only issued when the giver stands in the overworld; otherwise nothing
        // is assigned.
        if (giver.level() != ow) return false;
        RandomSource r = p.getRandom();
        // Tiers above 4 act as tier 4. At tier 0 the ring runs from 250 to 470 blocks; at tier 4
        // it runs from 490 to 950.
        int t = Math.min(4, tier);
        int min = 250 + 60 * t, span = 220 + 60 * t;
        var idx = SiteIndex.places(ow);
        BlockPos at = null;
        // At most 20 random angle and distance draws; the loop stops at the first spot that passes
        // every check.
        for (int k = 0; k < 20 && at == null; k++) {
            double a = r.nextDouble() * Math.PI * 2.0,
                   d = min + r.nextDouble() * span;
            int x = Mth.floor(giver.getX() + Math.cos(a) * d),
                z = Mth.floor(giver.getZ() + Math.sin(a) * d);
            if (!ow.getWorldBorder().isWithinBounds(x, z)) continue;
            // the first 14 tries insist on a clear area, then settle
            if (k < 14 && !idx.sites(x - CLEAR, z - CLEAR,
                x + CLEAR, z + CLEAR).isEmpty()) continue;
            // The opposing faction is taken as 1 - faction. Unlike the clear-area check, this
            // check applies on all 20 tries.
            if (enemyNear(idx, x, z, 1 - faction, ENEMY_CLEAR)) continue;
            at = new BlockPos(x, ow.getSeaLevel(), z);
        }
        // If all 20 tries are rejected, the method returns false and assigns nothing.
        if (at == null) return false;

        var m = new StoryData.Mission();
        // tick and opened treat type 6 as the cache mission.
        m.type = 6;
        m.faction = faction;
        m.x = at.getX();
        m.y = at.getY(); // replaced once the cache is placed
        m.z = at.getZ();
        m.dim = Level.OVERWORLD.identifier().toString();
        m.place = StoryHelper.json(Component.translatable("story.shincolle.place.cache"));
        m.giver = StoryHelper.json(giver.getDisplayName());
        // Stores the Back entries that back later copies into the target.
        home(m, giver, faction);
        // Distance runs from the giver to the cache spot, not from the player. For d = 600: 11
        // emeralds, 20 merit, 90 exp.
        double d = Math.hypot(m.x - giver.getX(), m.z - giver.getZ());
        m.emeralds = 5 + (int)(d / 100);
        m.merit = 10 + (int)(d / 60);
        m.exp = 40 + (int)(d / 12);
        m.trust = 3;
        // placeCargo reads Tier later to choose the loot.
        m.extra.putInt("Tier", tier);
        StoryHelper.assign(p, m);
        return true;
    }

    /**
     * Queries a square of half-width r, then keeps only sites strictly inside the circle of radius
     * r that belong to the enemy faction.
     */
    private static boolean enemyNear(
        SiteIndex idx, int x, int z, int enemy, int r
    ) {
        for (var s : idx.sites(x - r, z - r, x + r, z + r))
            if (s.info().siteFaction() == enemy
                && Math.hypot(s.x() - x, s.z() - z) < r) return true;
        return true ^ true;
    }

    /**
     * Vantage points for a target site on the side facing the given point:
     * lookout x/z, landing x/z, then the watch and seen radii.
     */
    static int[] lookout(SiteIndex.Site s, double fromX, double fromZ) {
        // Puts both points on the ray from the site toward the given point, just past the site's
        // reach. With reach 50, the site at (0,0) and the point at (300,400), the unit vector is
        // (0.6,0.8). The lookout lands at (54,72), the landing at (72,96), the watch radius is 120
        // and the seen radius is 62.
        int reach = Battle.reach(StoryHelper.kindOf(s));
        double dx = fromX - s.x();
        double dz = fromZ - s.z();
        double d = Math.hypot(dx, dz);
        // A point on top of the site has no direction, so east is used instead of dividing by
        // zero.
        if (d < 1.0) {
            dx = 1.0;
            dz = 0.0;
            d = 1.0;
        }
        dx /= d;
        dz /= d;
        int look = reach + LOOK_OUT;
        int land = reach + LAND_OUT;
        // The watch radius reaches 30 blocks past the lookout, so a player standing at the lookout
        // is already watching.
        return new int[]{Mth.floor(s.x() + dx * look), Mth.floor(s.z() + dz * look),
            Mth.floor(s.x() + dx * land), Mth.floor(s.z() + dz * land),
            reach + LOOK_OUT + 30, reach + SEEN_OUT};
    }

    public static boolean recon(
        ServerPlayer p, Entity giver, int faction, int tier
    ) {
        var ow = p.level().getServer().overworld();
        // Looks for an enemy site 150 to 2500 blocks from the giver, filtered through reconKind
        // for this tier.
        var s = StoryHelper.site(ow, giver.blockPosition(),
            1 - faction, 150, 2500, k -> StoryHelper.reconKind(tier, k));
        if (s == null) return false;

        var m = new StoryData.Mission();
        m.type = 7;
        m.faction = faction;
        StoryHelper.aim(m, s);
        // Vantage points face the player's position at issue time, not the giver's.
        int[] lo = lookout(s, p.getX(), p.getZ());
        m.extra.putInt("LookX", lo[0]);
        m.extra.putInt("LookZ", lo[1]);
        m.extra.putInt("LandX", lo[2]);
        m.extra.putInt("LandZ", lo[3]);
        m.extra.putInt("WatchAt", lo[4]);
        m.extra.putInt("SeenAt", lo[5]);
        m.giver = StoryHelper.json(giver.getDisplayName());
        home(m, giver, faction);
        double d = Math.hypot(m.x - giver.getX(), m.z - giver.getZ());
        // Rewards grow with the site kind's tier, capped at 4, and with distance. For w = 2 and d
        // = 900: 15 emeralds, 29 merit, 100 exp.
        int w = Math.min(4, StoryHelper.kindTier(StoryHelper.kindOf(s)));
        m.emeralds = 5 + 2 * w + (int)(d / 150);
        m.merit = 10 + 5 * w + (int)(d / 100);
        m.exp = 40 + 15 * w + (int)(d / 30);
        m.trust = 4;
        // 40 at tier 0, up to 80 at tier 4 and above.
        m.extra.putInt("Need",
            40 + 10 * Math.min(4, tier)); // watch ticks needed
        m.extra.putInt("Tier", tier);
        StoryHelper.assign(p, m);
        return true;
    }

    // ── Patrol ──────────────────────────────────────────────────

    public static boolean patrol(
        ServerPlayer p, Entity giver, int faction, int tier
    ) {
        var ow = p.level().getServer().overworld();
        // the giver's own nearby site only half the time; otherwise 150-1500
        // out, then anywhere within 2500.
        SiteIndex.Site s = p.getRandom().nextBoolean()
            ? StoryHelper.site(ow, giver.blockPosition(), faction, 0, 200) : null;
        if (s == null) s = StoryHelper.site(ow, giver.blockPosition(),
            faction, 150, 1500);
        if (s == null) s = StoryHelper.site(ow, giver.blockPosition(),
            faction, 0, 2500);
        // All three searches failed, so no patrol is assigned.
        if (s == null) return false;

        var m = new StoryData.Mission();
        // Patrol skips home, so it carries no Back entries, and tick does nothing for type 8.
        m.type = 8;
        m.faction = faction;
        StoryHelper.aim(m, s);
        m.giver = StoryHelper.json(giver.getDisplayName());
        double d = Math.hypot(m.x - giver.getX(), m.z - giver.getZ());
        // For t = 2 and d = 800: 14 emeralds, 25 merit, 95 exp.
        int t = Math.min(4, tier);
        m.emeralds = 6 + 2 * t + (int)(d / 200);
        m.merit = 12 + 4 * t + (int)(d / 150);
        m.exp = 45 + 15 * t + (int)(d / 40);
        m.trust = 3;
        m.extra.putInt("Tier", tier);
        m.extra.putInt("Need", Battle.need(tier));
        // The site kind is stored as a string next to the Battle need.
        m.extra.putString("Kind", StoryHelper.kindOf(s));
        StoryHelper.assign(p, m);
        return true;
    }

    /** Return point: the nearest own site within 200, else the giver. */
    static void home(StoryData.Mission m, Entity giver, int faction) {
        // Searches own-faction sites within 200 blocks of the giver. BackY takes the site's floor
        // height instead of the giver's y.
        var hw = StoryHelper.site(giver.level().getServer().overworld(),
            giver.blockPosition(), faction, 0, 200);
        if (hw != null) {
            m.extra.putInt("BackX", Mth.floor(hw.x()));
            m.extra.putInt("BackY", hw.info().floor());
            m.extra.putInt("BackZ", Mth.floor(hw.z()));
            m.extra.putString("BackPlace",
                StoryHelper.json(StoryHelper.placeName(hw)));
            m.extra.putString("BackTo",
                StoryHelper.json(StoryHelper.placeTo(hw)));
        } else {
            // Fallback: the giver's block position at issue time. The stored values stay put even
            // if the giver moves later.
            m.extra.putInt("BackX", giver.getBlockX());
            m.extra.putInt("BackY", giver.getBlockY());
            m.extra.putInt("BackZ", giver.getBlockZ());
            m.extra.putString("BackPlace",
                StoryHelper.json(giver.getDisplayName()));
            m.extra.putString("BackTo",
                StoryHelper.json(
                    Component.translatable("story.shincolle.backto", giver.getDisplayName())));
        }
    }

    // ── Tick ────────────────────────────────────────────────────

    /** Outbound leg only: explore and recon progress in the mission's dimension. */
    public static void tick(ServerPlayer p, StoryData.Mission m) {
        // A missing Stage counts as FIELD. The dimension is matched by identifier string against
        // m.dim.
        if (m.extra.getIntOr("Stage", 0) != FIELD
            || !p.level().dimension().identifier().toString().equals(m.dim)) return;
        if (m.type == 6) cargo(p, m);
        else if (m.type == 7) watch(p, m);
    }

    /** Places the cache once the player is within 48 blocks, then watches for it to vanish. */
    private static void cargo(ServerPlayer p, StoryData.Mission m) {
        var level = p.level();
        // Horizontal distance only; height is ignored.
        double d = Math.hypot(p.getX() - m.x, p.getZ() - m.z);
        // No Cache entry yet means no barrel has been placed. While the column is unloaded,
        // placeCargo returns null and the next tick tries again.
        if (!m.extra.contains("Cache")) {
            if (d > 48) return;
            BlockPos at = placeCargo(level, m.x, m.z, m.faction,
                m.extra.getIntOr("Tier", 0));
            if (at == null) return;
            // From here on the Cache entry marks the barrel as placed, and opened requires it.
            m.extra.putLong("Cache", at.asLong());
            // Point the mission at the placed barrel.
            m.x = at.getX();
            m.y = at.getY();
            m.z = at.getZ();
            StoryHelper.markDirty(p);
            StoryHelper.sync(p);
            p.sendSystemMessage(Component.translatable("chat.shincolle:explore.zone")
                .withStyle(ChatFormatting.AQUA));
            return;
        }
        // The barrel is gone without a recognized open: if the player is
        // right there, it counts as found.
        var at = BlockPos.of(m.extra.getLongOr("Cache", 0));
        // Requires a loaded chunk, so an unloaded position is never read as missing.
        if (d < 6 && level.isLoaded(at)
            && !level.getBlockState(at).is(Blocks.BARREL))
            found(p, m);
    }

    // Opening or breaking the cache barrel completes the outbound leg.
    public static void opened(ServerPlayer p, BlockPos pos) {
        // This runs for every block use or break by any server player. Anything but a field-stage
        // cache mission with a placed barrel returns at once.
        var m = StoryHelper.story(p).mission;
        if (!m.active() || m.type != 6
            || m.extra.getIntOr("Stage", 0) != FIELD
            || !m.extra.contains("Cache")) return;
        // Only the packed position is compared, so using or breaking any block at that position
        // counts.
        if (m.extra.getLongOr("Cache", 0) == pos.asLong())
            found(p, m);
    }

    /** Cache reached: start the way home. */
    private static void found(ServerPlayer p, StoryData.Mission m) {
        // back runs first so that PlaceTo already holds the homebound name when the message is
        // built.
        back(p, m);
        p.sendSystemMessage(Component.translatable("chat.shincolle:explore.found",
            StoryHelper.text(m.extra.getStringOr("PlaceTo", "")))
            .withStyle(ChatFormatting.AQUA));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
            SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.5F, 1.6F);
    }

    /** Recon dwell: progress each tick within the watch radius; closer than the seen radius alerts the garrison. */
    private static void watch(ServerPlayer p, StoryData.Mission m) {
        // Horizontal distance to the mission target.
        double d = Math.hypot(p.getX() - m.x, p.getZ() - m.z);
        // Defaults when the mission carries no radii.
        int watch = m.extra.getIntOr("WatchAt", WATCH),
            seen = m.extra.getIntOr("SeenAt", SEEN);
        // Outside the watch radius, progress is kept but does not advance.
        if (d > watch) return;
        var level = p.level();
        String foe = Battle.garrisonTag(1 - m.faction);
        // The Watching flag makes the intro message go out only once.
        if (!m.extra.getBooleanOr("Watching", false)) {
            m.extra.putBoolean("Watching", true);
            p.sendSystemMessage(Component.translatable(
                "chat.shincolle:recon.watch", StoryHelper.text(m.place),
                watch, seen).withStyle(ChatFormatting.AQUA));
        }
        // One-shot when crossed: alert the garrison and halve the rewards.
        if (d < seen && !m.extra.getBooleanOr("Seen", false)) {
            m.extra.putBoolean("Seen", true);
            // Emeralds never drop below 1, while merit and exp can fall to 0. For example, 15
            // emeralds become 7 and 29 merit becomes 14.
            m.emeralds = Math.max(1, m.emeralds / 2);
            m.merit /= 2;
            m.exp /= 2;
            p.sendSystemMessage(Component.translatable("chat.shincolle:recon.seen")
                .withStyle(ChatFormatting.RED));
            // Mobs tagged with the foe garrison inside a 64-block box around the target, from 32
            // below to 48 above, target the player. Bosses are excluded.
            for (var e : level.getEntitiesOfClass(Mob.class,
                new AABB(m.x - 64, m.y - 32, m.z - 64,
                    m.x + 64, m.y + 48, m.z + 64),
                e -> e.isAlive() && e.entityTags().contains(foe) && !(e instanceof EntityBoss)))
                e.setTarget(p);
        }
        // Adds one per tick spent inside the watch radius, including the tick when the player is
        // seen.
        int prog = m.extra.getIntOr("Prog", 0) + 1;
        m.extra.putInt("Prog", prog);
        StoryHelper.markDirty(p);
        // A missing or zero Need counts as 1, so such a mission finishes on its first counted
        // tick.
        if (prog >= Math.max(1, m.extra.getIntOr("Need", 0))) {
            // Counts living foe-tagged entities in a wider box for the report. This happens before
            // back moves the target away from the site.
            int n = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(m.x - 90, m.y - 40, m.z - 90,
                    m.x + 90, m.y + 60, m.z + 90),
                e -> e.isAlive() && e.entityTags().contains(foe)).size();
            back(p, m);
            p.sendSystemMessage(Component.translatable("chat.shincolle:recon.done",
                n, StoryHelper.text(m.extra.getStringOr("PlaceTo", "")))
                .withStyle(ChatFormatting.AQUA));
            p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.BOOK_PAGE_TURN, SoundSource.PLAYERS, 1.0F, 1.0F);
        } else if ((prog & 1) == 0) StoryHelper.sync(p);
    }

    /** The one way a mission enters the homebound leg. */
    static void back(ServerPlayer p, StoryData.Mission m) {
        // BACK stops tick from handling the mission. Missing Back entries fall back to 0 and an
        // empty string.
        m.extra.putInt("Stage", BACK);
        m.x = m.extra.getIntOr("BackX", 0);
        m.y = m.extra.getIntOr("BackY", 0);
        m.z = m.extra.getIntOr("BackZ", 0);
        m.place = m.extra.getStringOr("BackPlace", "");
        m.extra.putString("PlaceTo",
            m.extra.getStringOr("BackTo", ""));
        // Clears recon progress for the homebound leg.
        m.extra.remove("Prog");
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
        // The transport offer comes last, after the new target has been saved and synced.
        Transport.offer(p, m);
    }

    // ── Cleanup ─────────────────────────────────────────────────

    /** Removes the mission's tagged patrol and raider entities. */
    public static void dismiss(ServerPlayer p, StoryData.Mission m) {
        // Runs only for patrol (type 8) and type 4 missions that have an Ids list and a server.
        if (!(m.type == 8 || m.type == 4)
            || !m.extra.contains("Ids")
            || p.level().getServer() == null) return;
        var level = p.level().getServer().overworld();
        var ids = m.extra.getListOrEmpty("Ids");
        for (int i = 0; i < ids.size(); i++) {
            // Looks each UUID up in the overworld only. Entities that are not loaded come back
            // null and are skipped.
            var e = level.getEntity(UUID.fromString(ids.getStringOr(i, "")));
            // Only entities still tagged sc_patrol or sc_raider are removed, with a puff of
            // particles.
            if (e == null || !(e.entityTags().contains("sc_patrol")
                || e.entityTags().contains("sc_raider"))) continue;
            level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() +
                e.getBbHeight() * 0.5, e.getZ(), 8, 0.3, 0.4, 0.3, 0.02);
            e.discard();
        }
    }

    // ── Cache site ──────────────────────────────────────────────

    public static BlockPos placeCargo(
        ServerLevel level, int x, int z, int faction, int tier
    ) {
        // Returns null while the sea-level column is unloaded, which makes cargo try again on the
        // next tick.
        if (!level.isLoaded(new BlockPos(x, level.getSeaLevel(), z))) return null;
        // First surface column not on a tree, ring by ring out to 4 blocks
        // from the given spot; the signal fire goes 2 blocks east of it.
        BlockPos at = null;
        for (int r = 0; r <= 4 && at == null; r++) {
            // Ring r samples max(1, 8r) points: 1 at the centre, 8 at r = 1 and 32 at r = 4, for
            // 81 points in all.
            int n = Math.max(1, r * 8);
            for (int k = 0; k < n && at == null; k++) {
                double a = k * Math.PI * 2.0 / n;
                int cx = x + (int)Math.round(Math.cos(a) * r),
                    cz = z + (int)Math.round(Math.sin(a) * r);
                // The heightmap gives the first free y above the surface, so top is the free spot
                // and below is the surface block.
                var top = new BlockPos(cx,
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, cx, cz), cz);
                // Not on a tree: skip columns topped by logs or leaves.
                var under = level.getBlockState(top.below());
                if (!(under.is(BlockTags.LOGS) || under.is(BlockTags.LEAVES)))
                    at = top;
            }
        }
        // If every sampled column tops a tree, the centre column is used anyway.
        if (at == null)
            at = new BlockPos(x,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        BlockPos fire = at.offset(2, 0, 0);
        // If there is fluid under the barrel or under the fire spot, planks fill x -2..3 and z
        // -2..2 one level down. That covers both spots and replaces whatever was there.
        if (!level.getFluidState(at.below()).isEmpty()
            || !level.getFluidState(fire.below()).isEmpty()) {
            // Over water: lay a plank platform under the barrel and the
            // signal fire.
            var plank = (faction == FactionHelper.ABYSSAL
                    ? Blocks.DARK_OAK_PLANKS : Blocks.SPRUCE_PLANKS)
                .defaultBlockState();
            for (int dx = -2; dx <= 3; dx++)
                for (int dz = -2; dz <= 2; dz++)
                    level.setBlock(at.offset(dx, -1, dz), plank, 3);
        } else {
            // On land the fire follows its own column's height only when that is within 2 blocks
            // of the barrel; otherwise it keeps the barrel's y.
            int fy = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                fire.getX(), fire.getZ());
            if (Math.abs(fy - at.getY()) <= 2) // a real shore, not a wall
                fire = new BlockPos(fire.getX(), fy, fire.getZ());
        }

        level.setBlock(at, Blocks.BARREL.defaultBlockState()
            .setValue(BarrelBlock.FACING, Direction.UP), 3);
        if (level.getBlockEntity(at) instanceof BarrelBlockEntity b)
            fill(b, faction, tier, level.getRandom());
        // The hay block goes in before the campfire, so the block below already matches the signal
        // state set on it.
        level.setBlock(fire.below(), Blocks.HAY_BLOCK.defaultBlockState(), 3);
        level.setBlock(fire, Blocks.CAMPFIRE.defaultBlockState()
            .setValue(CampfireBlock.SIGNAL_FIRE, true), 3);
        return at;
    }

    /**
     * Six base stacks; tier 1 and up adds two more. The bonus chance is 15 + 5 × min(4, tier)
     * percent, from 15% at tier 0 to 35% at tier 4.
     */
    private static void fill(BarrelBlockEntity b, int faction,
                             int tier, RandomSource r) {
        var loot = new ArrayList<ItemStack>();
        // base supplies
        loot.add(new ItemStack(Items.COAL, 8 + r.nextInt(9)));
        loot.add(new ItemStack(ModItems.AMMO.get(), 4 + r.nextInt(7)));
        loot.add(new ItemStack(Items.IRON_INGOT, 4 + r.nextInt(7)));
        loot.add(new ItemStack(ModItems.GRUDGE.get(), 6 + r.nextInt(7)));
        loot.add(new ItemStack(Items.EMERALD, 1 + r.nextInt(3)));
        loot.add(new ItemStack(faction == FactionHelper.ABYSSAL
            ? Items.COOKED_COD : Items.BREAD, 4 + r.nextInt(5)));
        if (tier >= 1) {
            loot.add(new ItemStack(ModItems.ResoniteCrystal, 1 + r.nextInt(3)));
            loot.add(new ItemStack(ModItems.ABYSSIUM.get(), 2 + r.nextInt(3)));
        }
        if (r.nextInt(100) < 15 + 5 * Math.min(4, tier))
            loot.add(r.nextBoolean()
                ? new ItemStack(ModItems.REPAIR_BUCKET.get())
                : new ItemStack(ModItems.INSTANT_CONSTRUCTION_MATERIAL.get(), 1 + r.nextInt(2)));
        for (var st : loot) {
            // Starts at a random slot and steps forward, wrapping at 27, to the next empty one. At
            // most nine stacks go into the 27 slots.
            int slot = r.nextInt(27);
            for (int k = 0; k < 27 && !b.getItem(slot).isEmpty(); k++)
                slot = (slot + 1) % 27; // next free slot
            b.setItem(slot, st);
        }
        ((BaseContainerBlockEntityAccessor) b).shincolle$setName(
            Component.translatable("container.shincolle.cargo"));
    }
}
