package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.Spawns;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;

/**
 * Unrest for players who command a faction at a high enough power level.
 *
 * <p>Two kinds, rolled alike:
 *
 * <ul>
 *   <li><b>Rebellion</b> — one of her own faction's sites rebels. She can calm it, or it burns
 *       itself out after a while.</li>
 *   <li><b>Alliance</b> — two original ships ask her for a joint operation against a site of the
 *       other faction; allied soldiers join her for it.</li>
 * </ul>
 */
public final class Unrest {
    /** Power level needed before unrest rolls. */
    public static final int MIN_LEVEL = 70;
    /** Delay, in ticks, before the first roll. */
    public static final long EVERY = 72_000;
    /** How long an unanswered rebellion burns before it calms on its own. */
    public static final long CALMS = 96_000;

    /** Tag on the soldiers an alliance brings. */
    public static final String ALLY_TAG = "sc_ally";
    /**
     * The number of allied soldiers allies() spawns.
     */
    public static final int ALLIES = 4;

    /** Supplies rebels may ask for: item id and count. */
    private static final String[][] WANTS = {
            {"minecraft:bread", "24"}, {"minecraft:iron_ingot", "12"},
            {"minecraft:coal", "24"}, {"minecraft:cooked_beef", "16"},
    };

    private Unrest() {
    }

    public static void init() {
        // every five seconds, phase-offset from the other cadences
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("unrest", () -> {
            // This runs every 100 ticks, on remainder 57.
            if (server.getTickCount() % 100 != 57) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) tick(p);
            glow(server);
        }));
    }

    private static void tick(ServerPlayer p) {
        // While the prologue is busy even expiry waits, so a rebellion can outlast rebelUntil
        // until this clears.
        if (Prologue.busy(p)) return;
        var s = StoryHelper.story(p);
        long now = p.level().getServer().overworld().getGameTime();
        // a rebellion she never answered burns itself out
        if (s.rebelUntil > 0 && now > s.rebelUntil) {
            calm(p, false);
            return;
        }
        if (!Campaign.commands(p) || Power.level(p) < MIN_LEVEL || FactionHelper.faction(p) == FactionHelper.NONE) return;
        // An unset schedule, or one more than 2 * EVERY ahead (as after game time went back),
        // restarts at now + 72000.
        if (s.unrestAt == 0 || s.unrestAt > now + EVERY * 2) {
            s.unrestAt = now + EVERY;
            StoryHelper.markDirty(p);
            return;
        }
        // When Tempo refuses, unrestAt stays due and the roll is tried again on a later pass.
        if (now < s.unrestAt || !Tempo.eventMay(p, now)) return;
        // The next roll comes 36000 to 107999 ticks later. It is rescheduled even if the chosen
        // kind then finds no site.
        s.unrestAt = now + EVERY / 2 + p.getRandom().nextInt((int) EVERY);
        Tempo.evented(p, now);
        StoryHelper.markDirty(p);
        // Rebellion and alliance are equally likely.
        if (p.getRandom().nextBoolean()) rebellion(p);
        else alliance(p);
    }

    // --- rebellion: one of her own faction's sites ---

    /** A site of her own faction rebels, unless a rebellion is already running. */
    public static void rebellion(ServerPlayer p) {
        var s = StoryHelper.story(p);
        if (s.rebelUntil > 0) return;
        MinecraftServer server = p.level().getServer();
        int faction = FactionHelper.faction(p);
        BlockPos at = p.blockPosition();
        StoryHelper.whenKnown(server, at, faction, 1500, reach -> {
            // The callback runs later, so removal and an already running rebellion are checked
            // again here.
            if (p.isRemoved() || StoryHelper.story(p).rebelUntil > 0) return;
            // never a lab or weapons site
            var site = StoryHelper.site(server.overworld(), at, faction, 120, Math.max(121, Math.min(1500, reach)),
                    kind -> !"lab".equals(kind) && !"weapons".equals(kind));
            if (site == null) return;
            var m = new StoryData.Mission();
            m.type = 1;
            m.faction = faction;
            StoryHelper.aim(m, site);
            start(p, m, StoryHelper.kindOf(site));
        });
    }

    /** Sets up the rebellion mission, records the rebel site and announces it. */
    public static void start(ServerPlayer p, StoryData.Mission m, String kind) {
        var s = StoryHelper.story(p);
        long now = p.level().getServer().overworld().getGameTime();
        m.type = 1;
        // The faction is clamped to 0 or 1 to build the giver key.
        m.giver = StoryHelper.json(Component.translatable("story.shincolle.giver.hq." + Math.max(0, Math.min(1, m.faction))));
        m.emeralds = 6;
        m.merit = 12;
        m.exp = 50;
        m.trust = 4;
        m.extra.putBoolean("Rebel", true);
        m.extra.putString("Kind", kind);
        s.rebelUntil = now + CALMS;
        // The site is kept on the story so calm() can unmark and unglow it after the mission is
        // gone.
        s.rebelX = m.x;
        s.rebelZ = m.z;
        StoryHelper.markDirty(p);
        // the site stays marked as rebel until it calms
        SiteState.get(p.level().getServer()).rebel(m.x, m.z, m.y, kind, m.faction, now + CALMS);
        Campaign.pin(p, 9, m);
        Component line = Component.translatable("chat.shincolle:rebel.line", StoryHelper.text(m.place));
        Notice.send(p, Component.translatable("chat.shincolle:rebel.title"), line, null, 15790320);
        p.sendSystemMessage(line.copy().withStyle(ChatFormatting.WHITE));
    }

    /** The rebels ask for supplies: the mission becomes a fetch and {@code who} says what they want. */
    public static void heard(ServerPlayer p, StoryData.Mission m, Entity who) {
        // The count is parsed from the WANTS string. For example, iron gives 12 ingots.
        String[] want = WANTS[p.getRandom().nextInt(WANTS.length)];
        m.type = 2;
        m.item = want[0];
        m.count = Integer.parseInt(want[1]);
        m.extra.putInt("RebelStage", 2);
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
        Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(want[0]));
        Component line = Component.translatable("chat.shincolle:rebel.want", m.count, it.getName(it.getDefaultInstance()));
        p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say",
                who != null ? who.getDisplayName() : Component.literal("?"), line).withStyle(ChatFormatting.WHITE));
    }

    /** Ends the rebellion; when she settled it herself she earns merit and a settlement meeting. */
    public static void calm(ServerPlayer p, boolean byHer) {
        var s = StoryHelper.story(p);
        MinecraftServer server = p.level().getServer();
        SiteState st = SiteState.get(server);
        // calm() relies on the stored rebelX/rebelZ, both when she settles it and when it expires.
        st.unrebel(s.rebelX, s.rebelZ);
        unglow(server.overworld(), s.rebelX, s.rebelZ);
        s.rebelUntil = 0;
        StoryHelper.markDirty(p);
        p.sendSystemMessage(Component.translatable(byHer ? "chat.shincolle:rebel.peace" : "chat.shincolle:rebel.calmed")
                .withStyle(byHer ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        if (byHer) {
            FactionHelper.addMerit(p, 10);
            Settlement.met(p, "rebel", FactionHelper.faction(p),
                    Component.translatable("dialog.shincolle:settle.camp"), 100);
        }
    }

    /**
     * Makes the garrison of every rebel site glow while a player is within 128 blocks of it, and
     * clears rebellions that have expired.
     */
    private static void glow(MinecraftServer server) {
        SiteState st = SiteState.get(server);
        List<long[]> rebels = st.rebels();
        if (rebels.isEmpty()) return;
        ServerLevel ow = server.overworld();
        long now = ow.getGameTime();
        for (long[] r : rebels) {
            // Entry layout: [0] x, [1] z, [2] y, [4] faction, [5] expiry game time.
            int x = (int) r[0], z = (int) r[1], y = (int) r[2], f = (int) r[4];
            // Expiry is also swept here, so sites of players who are offline or skipped by tick()
            // still clear.
            if (now > r[5]) { // expired
                st.unrebel(x, z);
                unglow(ow, x, z);
                continue;
            }
            // Sites with no player within 128 blocks are skipped, saving the garrison scan.
            if (ow.getNearestPlayer(x + 0.5, y, z + 0.5, 128, false) == null) continue;
            int reach = Battle.reach(st.rebelKind(x, z));
            // The scan box spans reach blocks sideways and runs from 24 below to 40 above the
            // site's y.
            for (LivingEntity e : ow.getEntitiesOfClass(LivingEntity.class,
                    new AABB(x - reach, y - 24, z - reach, x + reach, y + 40, z + reach),
                    li -> li.isAlive() && li.entityTags().contains(Battle.garrisonTag(f)))) {
                if (!e.hasGlowingTag()) e.setGlowingTag(true);
            }
        }
    }

    /** Clears the glow from glowing garrison members within 90 blocks of a site. */
    private static void unglow(ServerLevel level, int x, int z) {
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                new AABB(x - 90, level.getMinY(), z - 90, x + 90, level.getMaxY(), z + 90),
                li -> li.hasGlowingTag() && li.entityTags().stream().anyMatch(t -> t.startsWith("sc_garrison_")))) {
            e.setGlowingTag(false);
        }
    }

    // --- alliance: two original ships ask for a joint operation ---

    public static void alliance(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        int faction = FactionHelper.faction(p);
        int tier = Math.max(1, StoryHelper.tier(p));
        // Reserved originals are left out. At least two must remain.
        int[] pool = Arrays.stream(Spawns.originalsOf(faction)).filter(c -> !Prologue.reserved(c)).toArray();
        if (pool.length < 2) return;
        int a = pool[p.getRandom().nextInt(pool.length)], b = a;
        // Up to 8 redraws are made for a distinct second ship. If it still matches the first, no
        // alliance is offered.
        for (int k = 0; k < 8 && b == a; k++) b = pool[p.getRandom().nextInt(pool.length)];
        if (a == b) return;
        Component one = OriginalsHelper.shipName(a);
        Component two = OriginalsHelper.shipName(b);
        BlockPos at = p.blockPosition();
        // the target is a site of the other faction
        StoryHelper.whenKnown(server, at, 1 - faction, 1500, reach -> {
            // This is re-checked inside the callback because peace or removal may come before it
            // runs.
            if (p.isRemoved() || Diplomacy.atPeace(p)) return;
            // The search ring runs from 100 to the reach clamped to 101..1500.
            var site = StoryHelper.site(server.overworld(), at, 1 - faction, 100, Math.max(101, Math.min(1500, reach)),
                    kind -> StoryHelper.warKind(tier, kind));
            if (site == null) return;
            var m = new StoryData.Mission();
            m.type = 3;
            m.faction = faction;
            StoryHelper.aim(m, site);
            m.giver = StoryHelper.json(Component.translatable("chat.shincolle:alliance.giver", one, two));
            int w = Math.max(1, Math.min(4, StoryHelper.kindTier(StoryHelper.kindOf(site))));
            // The site tier is clamped to 1..4. For w = 2 the rewards are 22 emeralds, 55 merit
            // and 140 exp; for w = 4 they are 34, 85 and 220.
            m.emeralds = 10 + 6 * w;
            m.merit = 25 + 15 * w;
            m.exp = 60 + 40 * w;
            m.trust = 12;
            m.high = true;
            m.extra.putInt("Tier", tier);
            m.extra.putString("Kind", StoryHelper.kindOf(site));
            m.extra.putBoolean("Joint", true);
            m.extra.putString("Allies", StoryHelper.json(Component.translatable("chat.shincolle:alliance.pair", one, two)));
            Campaign.pin(p, 10, m);
            Component line = Component.translatable("chat.shincolle:alliance.line", one, two);
            Notice.send(p, Component.translatable("chat.shincolle:alliance.title"), line, null, 10475775);
            p.sendSystemMessage(line.copy().withStyle(ChatFormatting.AQUA));
        });
    }

    /**
     * Spawns the allied soldiers of the mission's faction around her, each with a light beam.
     */
    public static void allies(ServerPlayer p, StoryData.Mission m, ServerLevel level) {
        int faction = m.faction;
        for (int i = 0; i < ALLIES; i++) {
            // Each soldier searches for its own ground; when none is found it stands at her block.
            BlockPos at = Battle.ground(level, p.getX(), p.getZ(), p.getBlockY(), 3, 8, 16, null);
            if (at == null) at = p.blockPosition();
            EntitySoldierMob s = new EntitySoldierMob(level);
            s.setSpawnFaction(faction);
            s.setLookWorldgen(SoldierLook.random(new Random(level.getRandom().nextLong()), faction));
            // The garrison tag makes the allies glow near a rebel site of their faction. ALLY_TAG
            // is what alliesHome() removes them by.
            s.addTag(Battle.garrisonTag(faction));
            s.addTag(ALLY_TAG);
            if (i == 0) s.initAttrs(1);
            s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, p.getYRot(), 0);
            s.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
            // Persistence keeps the allies from despawning before the mission ends.
            s.setPersistenceRequired();
            level.addFreshEntity(s);
            OriginalsHelper.lightBeam(level, s.getX(), s.getY(), s.getZ(), true);
        }
        p.sendSystemMessage(Component.translatable("chat.shincolle:alliance.came", StoryHelper.text(m.extra.getStringOr("Allies", "")))
                .withStyle(ChatFormatting.AQUA));
    }

    /** Sends the allied soldiers around her away. */
    public static void alliesHome(ServerPlayer p) {
        ServerLevel level = p.level();
        // Every ALLY_TAG entity within 160 blocks sideways and 64 up or down is removed, including
        // allies brought for another player.
        for (Entity e : level.getEntities((Entity) null, p.getBoundingBox().inflate(160, 64, 160),
                en -> en.entityTags().contains(ALLY_TAG))) {
            OriginalsHelper.lightBeam(level, e.getX(), e.getY(), e.getZ(), false);
            e.discard();
        }
    }
}
