package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.soldier.EntityCampLeader;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.MachineSounds;
import com.brirera.shincolle.init.ModEntity;
import com.brirera.shincolle.utility.EnemyLevel;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.RaidHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.road.SiteIndex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Invasions: the enemy announces an attack on one of the player's sites, the
 * player has until the clock runs out to be there, and the wave is fought on
 * the spot.  Holding the site completes the mission; losing it hands the site
 * to the enemy, sends the invaders off and pins an order to take it back.
 */
public final class Invasion {

    private Invasion() {}

    /** why a wave was called */
    public static final int COUNTER = 0, OFFENSIVE = 1, BIG = 2;

    /** power level from which a machine may join the final wave, and its chance then */
    public static final int MACHINE_LEVEL = 90;
    public static final float MACHINE_CHANCE = 0.3f;

    /** ticks between two waves of one assault */
    public static long wavePause = 200;

    /** how long a preemptive strike offer stays open (ticks) */
    public static final long PREEMPT_TIME = 48000;

    /** why the holding was lost — picks the chat line */
    public static final int LOST_PEOPLE = 0, LOST_AWAY = 1, LOST_LEFT = 2, LOST_FELL = 3, LOST_DROPPED = 4;
    private static final String[] LOST_KEYS = { "wrecked", "late", "left", "fellthere", "dropped" };

    /** warning time before a counterattack lands (ticks) */
    public static long counterDelay = 3000;
    /** warning time before an offensive lands (ticks) */
    public static long offensiveDelay = 3600;
    /** how long the player may be late or away before the site is lost (ticks) */
    public static long grace = 1200;

    /** marks every body of an invasion wave */
    public static final String TAG = "sc_invader";

    /** how far sites are searched for each kind of wave */
    public static final int COUNTER_REACH = 1500, OFFENSIVE_REACH = 800;

    /** one boss bar per player, shown while a wave is in play */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();

    /** bodies walking off the field after a lost defense: uuid -> {end tick, x, z}.
     * Kept in memory only, so they are forgotten at a restart */
    public static final String RETREAT_TAG = "sc_retreat";
    public static final long RETREAT_TIME = 300;      // 15 s
    /** a hold-only site gets no garrison until this long after it fell */
    public static final long HOLD_LATER = 6000;
    private static final Map<UUID, long[]> RETREATING = new HashMap<>();

    /** call once on mod init */
    public static void init() {
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
            bar(handler.player, null, 0));
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("invasion", () -> {
            // The offsets keep the two jobs apart. A tick of 100k+41 always leaves remainder 1
            // when divided by 20, never 9, so the wreck scan and the retreat pass never run on the
            // same tick.
            if (server.getTickCount() % 100 == 41) waitingWrecks(server);
            if (server.getTickCount() % 20 == 9) retreating(server, server.overworld().getGameTime());
        }));
        // a retreating body that loads while nothing tracks it (e.g. after a
        // restart) is removed
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            // RETREATING lives only in memory. After a restart, a body still tagged as retreating
            // has no end time or walk-off point, so it is removed as soon as it loads.
            if (e.entityTags().contains(RETREAT_TAG) && !RETREATING.containsKey(e.getUUID())) e.discard();
        });
    }

    public static boolean is(StoryData.Mission m) {
        return m.active() && m.type == 4 && m.extra.getBooleanOr("Invasion", false);
    }

    /** the enemy is on the ground, not still on its way */
    public static boolean fighting(StoryData.Mission m) {
        return is(m) && m.extra.getIntOr("Stage", 0) == 1;
    }

    private static boolean on(ServerPlayer p) {
        return ConfigHandler.invasions && Campaign.commands(p)
                && FactionHelper.faction(p) != FactionHelper.NONE
                && p.level().getServer().overworld().getDifficulty() != Difficulty.PEACEFUL;
    }

    private static long now(ServerPlayer p) {
        return p.level().getServer().overworld().getGameTime();
    }

    /** no new war for the configured number of minutes */
    public static void calm(ServerPlayer p) {
        if (!Campaign.commands(p) || ConfigHandler.invasionCalmMinutes <= 0) return;
        StoryData.Story s = StoryHelper.story(p);
        // Each minute is 1200 ticks. Example: 10 minutes gives 12000 ticks. warAt is pushed to the
        // same point.
        s.calmUntil = now(p) + (long) ConfigHandler.invasionCalmMinutes * 1200L;
        s.warAt = s.calmUntil;
        StoryHelper.markDirty(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.calm",
            ConfigHandler.invasionCalmMinutes).withStyle(ChatFormatting.DARK_AQUA));
    }

    public static void onVictory(ServerPlayer p, StoryData.Mission won) {
        StoryHelper.story(p);
    }

    public static void quiet(ServerPlayer p, StoryData.Story s, long now) {
    }

    // ---- setup ----

    /** looks for an enemy lab or weapons site near the player and offers a
     * preemptive strike on it; without one, optionally calls an offensive */
    public static void threaten(ServerPlayer p, boolean orAttack) {
        MinecraftServer server = p.level().getServer();
        int faction = FactionHelper.faction(p);
        if (faction == FactionHelper.NONE) return;
        BlockPos at = p.blockPosition();
        // 1 - faction is the enemy side, so faction must be 0 or 1. Labs are searched from 60
        // blocks out, and the outer radius is kept between 61 and 1500 so it always stays past the
        // inner one.
        StoryHelper.whenKnown(server, at, 1 - faction, 1500, reach -> {
            SiteIndex.Site lab = StoryHelper.site(server.overworld(), at, 1 - faction, 60,
                Math.max(61, Math.min(1500, reach)), k -> "lab".equals(k) || "weapons".equals(k));
            StoryData.Story s = StoryHelper.story(p);
            // This is checked again inside the callback, because the player may have left or an
            // offer may have opened since the call.
            if (p.isRemoved() || s.threatUntil > 0) return;   // gone, or an offer is already open
            if (lab == null) {
                if (orAttack) forceNear(p, at, OFFENSIVE, offensiveDelay, false, 0);
                return;
            }
            long t = server.overworld().getGameTime();
            // PREEMPT_TIME is 48000 ticks, which is 40 minutes.
            s.threatUntil = t + PREEMPT_TIME;
            s.threatX = (int) Math.floor(lab.x());
            s.threatZ = (int) Math.floor(lab.z());
            StoryData.Mission m = new StoryData.Mission();
            m.type = 3;
            m.faction = faction;
            StoryHelper.aim(m, lab);
            m.giver = StoryHelper.json(Component.translatable(
                "story.shincolle.giver.hq." + faction));
            // The weight w is clamped to 2..4. Example: w = 3 gives 28 emeralds, 70 merit and 180
            // exp.
            int w = Math.max(2, Math.min(4, StoryHelper.kindTier(StoryHelper.kindOf(lab))));
            m.emeralds = 10 + 6 * w;
            m.merit = 25 + 15 * w;
            m.exp = 60 + 40 * w;
            m.trust = 10;
            m.high = true;
            m.extra.putInt("Tier", Math.max(2, StoryHelper.tier(p)));
            m.extra.putString("Kind", StoryHelper.kindOf(lab));
            m.extra.putBoolean("Preempt", true);
            Campaign.pin(p, 6, m);
            StoryHelper.markDirty(p);
            Component line = Component.translatable("chat.shincolle:preempt.line",
                StoryHelper.text(m.place), 2L);
            Notice.send(p, Component.translatable("chat.shincolle:preempt.title"),
                line, null, 0xFFB040);
            p.sendSystemMessage(line.copy().withStyle(ChatFormatting.GOLD));
        });
    }

    public static void preempted(ServerPlayer p) {
        StoryData.Story s = StoryHelper.story(p);
        s.threatUntil = 0;
        s.warAt = now(p);
        StoryHelper.markDirty(p);
        FactionHelper.addMerit(p, 20);
        p.sendSystemMessage(Component.translatable("chat.shincolle:preempt.done")
            .withStyle(ChatFormatting.GOLD));
    }

    public static void bigNear(ServerPlayer p, BlockPos from, long delay, int bonus) {
        forceNear(p, from, BIG, delay, false, bonus);
    }

    /** finds the player's nearest site at war within reach and calls a wave at
     * it; with no site, a big wave falls back to a raid */
    public static void forceNear(ServerPlayer p, BlockPos from, int why, long delay, boolean machine, int bonus) {
        MinecraftServer server = p.level().getServer();
        int faction = FactionHelper.faction(p);
        int tier = Math.max(1, StoryHelper.tier(p));
        if (faction == FactionHelper.NONE) return;
        StoryHelper.whenKnown(server, from, faction, OFFENSIVE_REACH, reach -> {
            if (p.isRemoved()) return;
            SiteIndex.Site site = StoryHelper.site(server.overworld(), from, faction, 0,
                Math.max(1, Math.min(OFFENSIVE_REACH, reach)),
                k -> StoryHelper.warKind(Math.max(1, tier), k));
            if (site == null) {
                // If no site is found, only a big wave falls back to a raid, and only when raids
                // are enabled. Other waves are dropped.
                if (why == BIG && ConfigHandler.raidEnabled) RaidHelper.startBig(p);
                return;
            }
            StoryData.Mission m = new StoryData.Mission();
            m.type = 4;
            m.faction = faction;
            StoryHelper.aim(m, site);
            if (machine) m.extra.putBoolean("Machine", true);
            if (bonus > 0) m.extra.putInt("Bonus", bonus);
            start(p, m, StoryHelper.kindOf(site), why, delay);
        });
    }

    private static void start(ServerPlayer p, SiteIndex.Site site, int why, long delay) {
        StoryData.Mission m = new StoryData.Mission();
        m.type = 4;
        m.faction = FactionHelper.faction(p);
        StoryHelper.aim(m, site);
        start(p, m, StoryHelper.kindOf(site), why, delay);
    }

    /** assigns the invasion as the player's mission; an active mission of
     * another kind is held until the invasion ends */
    public static void start(ServerPlayer p, StoryData.Mission m, String kind, int why, long delay) {
        StoryData.Story s = StoryHelper.story(p);
        long now = now(p);
        int tier = Math.max(1, StoryHelper.tier(p));
        // The weight w is clamped to 1..4. Example: w = 2 gives 16 emeralds, 40 merit and 120 exp.
        // A big attack adds 12, 25 and 80 on top.
        int w = Math.max(1, Math.min(4, StoryHelper.kindTier(kind)));
        m.type = 4;
        m.giver = StoryHelper.json(Component.translatable(
            "story.shincolle.giver.hq." + Math.max(0, Math.min(1, m.faction))));
        m.emeralds = 8 + 4 * w;
        m.merit = 20 + 10 * w;
        m.exp = 60 + 30 * w;
        m.trust = 8;
        m.high = true;
        m.extra.putBoolean("Invasion", true);
        m.extra.putInt("Why", why);
        m.extra.putLong("Told", now);
        m.extra.putLong("Due", now + delay);
        m.extra.putInt("Tier", tier);
        m.extra.putString("Kind", kind);
        m.extra.putInt("Stage", 0);
        // A big attack comes in 3 waves; counters and offensives come in 1.
        m.extra.putInt("Waves", why == BIG ? 3 : 1);
        m.extra.putInt("Wave", 1);
        if (why == BIG) {
            m.emeralds += 12; m.merit += 25; m.exp += 80;
        }
        // never two orders: a mission in hand waits its turn
        if (s.mission.active() && !is(s.mission)) s.held = s.mission;
        s.mission = new StoryData.Mission();
        StoryHelper.assign(p, m);
        Component title = Component.translatable("chat.shincolle:invasion." +
            (why == COUNTER ? "counter" : why == BIG ? "big" : "attack"));
        Component line = Component.translatable("chat.shincolle:invasion.line",
            StoryHelper.text(m.place), Math.max(1, (delay + 600) / 1200));
        Notice.send(p, title, line, null, 0xFF6060);
        p.sendSystemMessage(title.copy().withStyle(ChatFormatting.RED));
        p.level().playSound(null, p.blockPosition(),
            SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 1.0f, 1.0f);
        tickBar(p, m, now);
    }

    // ---- the watch: runs while an invasion is the player's mission ----

    public static void tick(ServerPlayer p, StoryData.Mission m, long now) {
        MinecraftServer server = p.level().getServer();
        ServerLevel level = server.overworld();
        // Sites live in the overworld. While the mission's dimension is another one, the watch
        // does nothing: no countdown, no loss, no bar update.
        if (!level.dimension().identifier().toString().equals(m.dim)) return;  // other world
        double dx = p.getX() - m.x, dz = p.getZ() - m.z;
        // Only horizontal distance counts, within 110 blocks. The player must also be in the
        // overworld and alive.
        boolean here = p.level() == level && p.isAlive() && dx * dx + dz * dz < 110.0 * 110.0;
        // If Due is missing, it falls back to now, so the countdown counts as already run out.
        long due = m.extra.getLongOr("Due", now);

        if (m.extra.getIntOr("Stage", 0) == 0) {
            // ---- counting down ----
            if (now < due) {
                // Arrived makes sure the ready line is sent only once. The remaining time is shown
                // in seconds, (due - now) / 20.
                if (here && !m.extra.getBooleanOr("Arrived", false)) {
                    m.extra.putBoolean("Arrived", true);
                    StoryHelper.markDirty(p);
                    p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.ready",
                        Math.max(1, (due - now) / 20)).withStyle(ChatFormatting.AQUA));
                }
                tickBar(p, m, now);
                return;
            }
            // hour zero
            if (level.getDifficulty() == Difficulty.PEACEFUL) {
                held(p, m, false);
                return;
            }
            // the strike waits for the player and for the site's entities to be loaded
            if (here && level.areEntitiesLoaded(ChunkPos.pack(new BlockPos(m.x, m.y, m.z)))) {
                strike(p, m, level, now);
                return;
            }
            // The player has grace ticks past Due to reach the site, and its entities must be
            // loaded too. Otherwise the site is lost as LOST_AWAY.
            if (now >= due + grace) lost(p, m, null, LOST_AWAY);
            else tickBar(p, m, now);
            return;
        }

        // ---- under way ----
        if (!here) {
            // Away holds the tick at which the player left, with 0 meaning present. Away is
            // cleared on every tick the player is back, so only an unbroken absence longer than
            // grace (1200 ticks = 60 s) loses the site.
            long away = m.extra.getLongOr("Away", 0);
            if (away == 0) { m.extra.putLong("Away", now); StoryHelper.markDirty(p); }
            else if (now - away > grace) lost(p, m, null, LOST_LEFT);
            return;
        }
        m.extra.remove("Away");

        boolean[] unknown = { false };
        List<LivingEntity> foes = foes(level, m, unknown);
        List<LivingEntity> people = Battle.defenders(level, m);
        // The wave counts as broken only when no invader is known alive and none sits in an
        // unloaded chunk. An unloaded invader keeps the wave going rather than being counted as
        // dead.
        if (foes.isEmpty() && !unknown[0]) {
            // the wave is broken — the next one comes after the pause, or the site holds
            int wave = m.extra.getIntOr("Wave", 1), waves = m.extra.getIntOr("Waves", 1);
            if (wave < waves) {
                // A NextAt of 0 means no next wave is scheduled yet. The first empty check
                // schedules it wavePause ticks ahead (200 = 10 s) and announces it. A later check
                // launches it.
                long next = m.extra.getLongOr("NextAt", 0);
                if (next == 0) {
                    m.extra.putLong("NextAt", now + wavePause);
                    StoryHelper.markDirty(p);
                    p.sendSystemMessage(Component.translatable(
                        "chat.shincolle:invasion.nextwave", wave + 1, waves)
                        .withStyle(ChatFormatting.RED));
                } else if (now >= next) {
                    m.extra.remove("NextAt");
                    m.extra.putInt("Wave", wave + 1);
                    strike(p, m, level, now);
                    return;
                }
                tickBar(p, m, now);
                return;
            }
            held(p, m, true);
            return;
        }

        // remember how many defenders there were
        if (m.extra.getIntOr("Defenders", 0) == 0 && !people.isEmpty())
        {
            m.extra.putInt("Defenders", people.size());
            StoryHelper.markDirty(p);
        }

        // a wounded camp leader ends the fight
        for (LivingEntity d : people) {
            // A wounded camp leader ends the fight before the site-falls check below runs.
            if (d instanceof EntityCampLeader l && l.isWounded()) {
                Avenge.leaderFell(p, m, level, l);
                return;
            }
        }

        // every defender gone while invaders stand: the site falls
        if (m.extra.getIntOr("Defenders", 0) > 0 && people.isEmpty() && !foes.isEmpty()) {
            lost(p, m, level, LOST_PEOPLE);
            return;
        }

        // ---- keep both sides on the site ----
        int r = Battle.reach(m.extra.getStringOr("Kind", "camp"));
        // invaders go for the player only once the player is close to the site
        boolean sheIn = p.distanceToSqr(m.x + 0.5, p.getY(), m.z + 0.5) < (double) (r + 16) * (r + 16);
        Radar.tick(p, Radar.key(m.x, m.z), foes, now);
        for (LivingEntity e : foes) {
            Radar.unglow(e);
            // While the player is outside that radius, invaders drop the player as a target and
            // fight only the defenders.
            if (!sheIn) forget(e, p);
            Battle.aim(e, people, sheIn ? p : null);
            // Invaders are leashed at r + 24 and defenders at r + 12, so defenders keep closer to
            // the site.
            stay(e, m, r + 24);
            // stranded, idle invaders are walked back to the site
            if (Battle.homeless(e) && Battle.lost(level, e, m) && Battle.idle(e, p, now))
                Battle.bringToPlace(level, e, m, now);
        }
        for (LivingEntity d : people) stay(d, m, r + 12);

        // progress is the enemies still standing
        if (foes.size() != m.extra.getIntOr("Left", 0)) {
            m.extra.putInt("Left", foes.size());
            StoryHelper.sync(p);
        }
        StoryHelper.markDirty(p);
        tickBar(p, m, now);
    }

    /** spawns the wave outside the site's radius, with a machine on the final
     * wave when one is called for */
    private static void strike(ServerPlayer p, StoryData.Mission m, ServerLevel level, long now) {
        String kind = m.extra.getStringOr("Kind", "camp");
        int tier = Math.max(1, Math.min(4, m.extra.getIntOr("Tier", 1)));
        int wave = m.extra.getIntOr("Wave", 1), waves = m.extra.getIntOr("Waves", 1);
        boolean big = m.extra.getIntOr("Why", COUNTER) == BIG;
        // size grows with tier, the bigger kinds of site, each wave and a big attack
        int n = Math.min(20, 4 + 2 * tier + ("city".equals(kind)
            || "citadel".equals(kind) ? 2 : 0) + 2 * (wave - 1)
            + (big ? 2 : 0) + m.extra.getIntOr("Bonus", 0));
        int enemy = 1 - m.faction;
        int r = Battle.reach(kind);
        ListTag ids = new ListTag();
        ListTag spots = new ListTag();
        // One random side is picked per wave. The last-resort spawns spread about half a radian
        // either way around it, at r + 8 from the centre.
        double side = level.getRandom().nextDouble() * Math.PI * 2;
        for (int i = 0; i < n; i++) {
            // spawn outside the radius so they walk in
            BlockPos at = Battle.ground(level, m.x, m.z, m.y, r + 6, r + 16, 10, p);
            if (at == null) at = Battle.ground(level, m.x, m.z, m.y, Math.max(8, r - 8), r + 6, 10, p);
            if (at == null) {
                double a = side + (level.getRandom().nextDouble() - 0.5);
                int x = (int) Math.floor(m.x + Math.cos(a) * (r + 8));
                int z = (int) Math.floor(m.z + Math.sin(a) * (r + 8));
                at = new BlockPos(x, level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            }
            EntitySoldierMob s = new EntitySoldierMob(level);
            s.setSpawnFaction(enemy);
            s.setLookWorldgen(SoldierLook.random(
                new Random(level.getRandom().nextLong()), enemy));
            s.addTag(Battle.garrisonTag(enemy));
            s.addTag(TAG);
            // the commander leads; in later waves of a big attack a second one joins
            if (i == 0) s.initAttrs(big ? (tier >= 3 ? 3 : 2) : (tier >= 3 ? 2 : 1));
            else if (i == 1 && big && wave >= 2) s.initAttrs(2);
            s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0);
            s.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
            s.setPersistenceRequired();
            // Only bodies the level accepted are recorded. Ids and Spots grow together, so index i
            // in one always matches index i in the other.
            if (level.addFreshEntity(s)) { ids.add(StringTag.valueOf(s.getUUID().toString())); spots.add(LongTag.valueOf(at.asLong())); }
        }
        // a machine comes with the final wave when asked for, or by chance at high power
        boolean machine = wave == waves && (m.extra.getBooleanOr("Machine", false)
            || (Power.level(p) >= MACHINE_LEVEL
            && (big || level.getRandom().nextFloat() < MACHINE_CHANCE)));
        if (machine) {
            BlockPos at = Battle.ground(level, m.x, m.z, m.y, r + 10, r + 20, 16, p);
            // If no ground is found, the machine stands r + 12 blocks east of the site, on the
            // surface.
            if (at == null) at = new BlockPos(m.x + r + 12,
                level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, m.x + r + 12, m.z), m.z);
            EntityBoss b = machine(level, enemy, at, new BlockPos(m.x, m.y, m.z));
            if (b != null) {
                b.addTag(TAG);
                ids.add(StringTag.valueOf(b.getUUID().toString()));
                spots.add(LongTag.valueOf(at.asLong()));
                Component line = Component.translatable("chat.shincolle:invasion.machine",
                    b.getType().getDescription(), StoryHelper.text(m.place));
                Notice.send(p, Component.translatable("chat.shincolle:invasion.machine.title"),
                    line, b, 0xFF3030);
                p.sendSystemMessage(line.copy().withStyle(ChatFormatting.DARK_RED));
            }
        }
        m.extra.put("Ids", ids);
        m.extra.put("Spots", spots);
        m.extra.putInt("Stage", 1);
        m.extra.putLong("Start", now);
        // Total and Left are reset at every strike. The bar therefore shows progress for the
        // current wave, not for the whole assault.
        m.extra.putInt("Total", ids.size());
        m.extra.putInt("Left", ids.size());
        // the defenders are counted once, at the first strike
        if (!m.extra.contains("Defenders"))
            m.extra.putInt("Defenders", Battle.defenders(level, m).size());
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.strike",
            ids.size(), EnemyLevel.at(level, m.x, m.z)).withStyle(ChatFormatting.RED));
        level.playSound(null, new BlockPos(m.x, m.y, m.z),
            SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 64.0f, 0.9f);
        MachineSounds.alarm(p);
        tickBar(p, m, now);
    }

    /** the player whose fighting invasion this entity stands in, or null */
    public static ServerPlayer defenderOf(LivingEntity e) {
        MinecraftServer server = e.level().getServer();
        if (server == null) return null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            StoryData.Mission m = StoryHelper.story(p).mission;
            if (!is(m) || !fighting(m)) continue;
            if (!e.level().dimension().identifier().toString().equals(m.dim)) continue;
            // An entity counts as standing in the fight within the site's reach plus 8, measured
            // horizontally.
            int r = Battle.reach(m.extra.getStringOr("Kind", "camp")) + 8;
            if (e.distanceToSqr(m.x + 0.5, e.getY(), m.z + 0.5) < (double) r * r) return p;
        }
        return null;
    }

    /** same as {@link #defenderOf} */
    public static ServerPlayer leaderOf(LivingEntity e) {
        return defenderOf(e);
    }

    /** sends the live invaders off the field: machines vanish at once, the
     * rest walk away and are removed by {@link #retreating} */
    public static void retreat(ServerPlayer p, StoryData.Mission m, ServerLevel level) {
        bar(p, null, 0);
        ServerLevel ow = p.level().getServer().overworld();
        // The end tick uses overworld game time, the same clock that retreating receives as now.
        long until = ow.getGameTime() + RETREAT_TIME;
        ListTag ids = m.extra.getListOrEmpty("Ids");
        for (int i = 0; i < ids.size(); i++) {
            // The catch covers a malformed id string from UUID.fromString; such an id is skipped.
            try {
                Entity e = ow.getEntity(UUID.fromString(ids.getStringOr(i, "")));
                if (e == null || !e.isAlive()) continue;
                e.removeTag(TAG);
                // drop every garrison tag
                for (String t : new ArrayList<>(e.entityTags()))
                    if (t.startsWith("sc_garrison_")) e.removeTag(t);
                if (e instanceof LivingEntity le) le.setGlowingTag(false);
                // Bosses are discarded at once. All other live invaders keep walking, and
                // RETREATING records their end tick and the site centre.
                if (e instanceof EntityBoss) { e.discard(); continue; }
                e.addTag(RETREAT_TAG);
                RETREATING.put(e.getUUID(), new long[] { until, m.x, m.z });
                away(e, m.x, m.z);
            } catch (IllegalArgumentException ignored) { }
        }
    }

    /** orders a mob to walk 60 blocks straight out from the given point */
    private static void away(Entity e, int x, int z) {
        if (!(e instanceof Mob mob)) return;
        if (e instanceof EntitySoldierMob s) s.setEntityTarget(null);
        mob.setTarget(null);
        double dx = e.getX() - x, dz = e.getZ() - z;
        double d = Math.sqrt(dx * dx + dz * dz);
        // When the body stands at the centre, the direction would be zero, so it heads east (1, 0)
        // instead.
        if (d < 1) { dx = 1; dz = 0; d = 1; }   // at the center: step east
        mob.getNavigation().moveTo(x + dx / d * 60, e.getY(), z + dz / d * 60, 1.15);
    }

    /** removes retreating bodies once their time is up or no player is within
     * 40 blocks; until then keeps them walking away */
    public static void retreating(MinecraftServer server, long now) {
        if (RETREATING.isEmpty()) return;
        ServerLevel ow = server.overworld();
        var it = RETREATING.entrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            Entity e = ow.getEntity(en.getKey());
            if (e == null || !e.isAlive()) { it.remove(); continue; }
            boolean seen = false;
            for (ServerPlayer p : ow.players())
                if (p.distanceToSqr(e) < 40 * 40) { seen = true; break; }
            // A body is removed when its time is up or when no player is near. Until then it is
            // only re-sent when it has a target or its path has finished.
            if (now >= en.getValue()[0] || !seen) {
                ow.sendParticles(ParticleTypes.CLOUD, e.getX(), e.getY() + 0.8, e.getZ(),
                    8, 0.3, 0.5, 0.3, 0.02);
                e.discard();
                it.remove();
            } else if (e instanceof Mob m && (m.getTarget() != null || m.getNavigation().isDone())) {
                // it turned to fight or stopped: send it off again
                away(e, (int) en.getValue()[1], (int) en.getValue()[2]);
            }
        }
    }

    /** bodies still walking off the field */
    public static int retreatingCount() { return RETREATING.size(); }

    /** drops this player as the entity's target */
    private static void forget(LivingEntity e, ServerPlayer p) {
        if (e instanceof EntitySoldierMob s && s.getEntityTarget() == p) s.setEntityTarget(null);
        if (e instanceof Mob m && m.getTarget() == p) m.setTarget(null);
    }

    /** walks a mob that strayed past the leash back to the site, dropping a
     * target that is outside the leash too; bosses are left alone */
    private static void stay(LivingEntity e, StoryData.Mission m, int leash) {
        if (!(e instanceof Mob mob) || e instanceof EntityBoss) return;
        double dx = e.getX() - m.x, dz = e.getZ() - m.z;
        // A mob inside the leash is left alone. Outside it, the mob keeps its target only if that
        // target is inside the leash too.
        if (dx * dx + dz * dz <= (double) leash * leash) return;
        Entity t = e instanceof EntitySoldierMob s ? s.getEntityTarget() : mob.getTarget();
        if (t != null) {
            double tx = t.getX() - m.x, tz = t.getZ() - m.z;
            if (tx * tx + tz * tz > (double) leash * leash) {
                if (e instanceof EntitySoldierMob soldier) soldier.setEntityTarget(null);
                mob.setTarget(null);
            }
        }
        mob.getNavigation().moveTo(m.x + 0.5, m.y, m.z + 0.5, 1.0);
    }

    /** spawns a random machine of the faction and sends it at the place */
    public static EntityBoss machine(ServerLevel level, int faction, BlockPos at, BlockPos place) {
        List<Class<? extends EntityBoss>> l = ProjectHelper.weapons(faction);
        // The weapon list must not be empty, since nextInt(0) throws. If the chosen type does not
        // create a boss, or the level rejects it, the result is null.
        Entity e = ModEntity.type(l.get(level.getRandom().nextInt(l.size())))
            .create(level, EntitySpawnReason.EVENT);
        if (!(e instanceof EntityBoss b)) return null;
        b.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
            level.getRandom().nextFloat() * 360f, 0);
        b.assault(place);
        return level.addFreshEntity(b) ? b : null;
    }

    /** the wave's living invaders.  Ids whose chunk is not loaded are kept and
     * mark the count as unknown; surrendered soldiers are let go */
    private static List<LivingEntity> foes(ServerLevel level, StoryData.Mission m, boolean[] unknown) {
        List<LivingEntity> out = new ArrayList<>();
        ListTag ids = m.extra.getListOrEmpty("Ids");
        ListTag spots = m.extra.getListOrEmpty("Spots");
        ListTag nIds = new ListTag();
        ListTag nSpots = new ListTag();
        for (int i = 0; i < ids.size(); i++) {
            String id = ids.getStringOr(i, "");
            // Spots runs parallel to Ids by index. If Spots is shorter, the site centre stands in
            // as the chunk to test for loading.
            long spot = i < spots.size() && spots.get(i) instanceof LongTag t
                ? t.longValue() : new BlockPos(m.x, m.y, m.z).asLong();
            Entity e;
            try { e = level.getEntity(UUID.fromString(id)); }
            catch (IllegalArgumentException ex) { continue; }
            if (e instanceof EntitySoldierMob sm && sm.isSurrendered()) {
                // came over to you: no longer an invader, no glowing
                sm.removeTag(TAG);
                sm.setGlowingTag(false);
            } else if (e instanceof LivingEntity le && le.isAlive()) {
                out.add(le);
                nIds.add(StringTag.valueOf(id));
                // remember where it stands, to check its chunk later
                nSpots.add(LongTag.valueOf(le.blockPosition().asLong()));
            } else if (e == null && !level.areEntitiesLoaded(ChunkPos.pack(BlockPos.of(spot)))) {
                // its chunk is not loaded: unknown, not dead — keep it
                unknown[0] = true;
                nIds.add(StringTag.valueOf(id));
                nSpots.add(LongTag.valueOf(spot));
            }
        }
        // Ids and Spots are rewritten on every call. Malformed ids, the dead and the surrendered
        // drop out here for good, and the stored spots follow each live invader as it moves.
        m.extra.put("Ids", nIds);
        m.extra.put("Spots", nSpots);
        return out;
    }

    // ---- resolution ----

    /** the site held; without a fight (peaceful world) the mission just ends */
    private static void held(ServerPlayer p, StoryData.Mission m, boolean fought) {
        bar(p, null, 0);
        StoryData.Story s = StoryHelper.story(p);
        s.warAt = now(p);
        int faction = m.faction;
        if (fought) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.held",
                StoryHelper.text(m.place)).withStyle(ChatFormatting.GOLD));
            // The tier is read before the win counts; completeOnly() reads it only after.
            int before = StoryHelper.tier(p);
            s.wins++;
            int won = StoryHelper.tier(p);
            Settlement.met(p, "defended", faction, StoryHelper.text(m.place), 70);
            StoryHelper.completeOnly(p);
            if (won > before && StoryHelper.tier(p) == won)
                p.sendSystemMessage(Component.translatable("chat.shincolle:story.tier." + won)
                    .withStyle(ChatFormatting.GOLD));
            calm(p);
            Diplomacy.afterDefense(p);
        } else {
            p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.none")
                .withStyle(ChatFormatting.GRAY));
            s.mission = new StoryData.Mission();
            StoryHelper.markDirty(p);
            StoryHelper.sync(p);
        }
        resume(p, faction);
    }

    /** gives back a held mission, or asks for a new order */
    private static void resume(ServerPlayer p, int faction) {
        StoryData.Story s = StoryHelper.story(p);
        if (s.held.active() && !s.mission.active()) {
            s.mission = s.held;
            s.held = new StoryData.Mission();
            StoryHelper.markDirty(p);
            StoryHelper.sync(p);
            p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.back",
                StoryHelper.title(s.mission)).withStyle(ChatFormatting.GRAY));
            Transport.offer(p, s.mission);
            return;
        }
        s.held = new StoryData.Mission();
        StoryHelper.orderByRadio(p, faction);
    }

    /** the site fell: it changes hands, the invaders retreat, the player is
     * penalized and an order to retake it is pinned */
    public static void lost(ServerPlayer p, StoryData.Mission m, ServerLevel level, int how) {
        bar(p, null, 0);
        MinecraftServer server = p.level().getServer();
        StoryData.Story s = StoryHelper.story(p);
        long now = now(p);
        String kind = m.extra.getStringOr("Kind", "camp");
        // lost with the player on the spot: the site is held for later;
        // otherwise it is taken outright
        boolean here = how == LOST_PEOPLE && level != null;
        // A site lost with the player on the spot (LOST_PEOPLE with a level) is held for later.
        // Any other loss hands the site over at once.
        if (here) SiteState.get(server).takeHeldLater(m.x, m.y, m.z, kind, 1 - m.faction, now);
        else SiteState.get(server).take(m.x, m.y, m.z, kind, 1 - m.faction, now, true);
        // With no level given, the invaders are looked up in the overworld.
        retreat(p, m, level != null ? level : server.overworld());
        if (here && ConfigHandler.invasionWreck) Wreck.start(level, new BlockPos(m.x, m.y, m.z), kind);
        Component place = StoryHelper.text(m.place);
        Component line = Component.translatable("chat.shincolle:invasion."
            + LOST_KEYS[Math.max(0, Math.min(LOST_KEYS.length - 1, how))], place);
        Notice.send(p, Component.translatable("chat.shincolle:invasion.lost"), line, null, 0xFF4040);
        p.sendSystemMessage(line.copy().withStyle(ChatFormatting.DARK_RED));
        p.sendSystemMessage(Component.translatable("chat.shincolle:story.failed",
            StoryHelper.title(m)).withStyle(ChatFormatting.RED));
        if (FactionHelper.faction(p) == m.faction)
            FactionHelper.loseMerit(p, Math.max(10, m.merit / 2));
        int f = Math.max(0, Math.min(1, m.faction));
        // Example: mission trust 8 costs 4 trust, at least 2. The result is floored at 0, and the
        // faction index is clamped to 0..1.
        s.trust[f] = Math.max(0, s.trust[f] - Math.max(2, m.trust / 2));
        s.warAt = now;
        s.mission = new StoryData.Mission();
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
        Campaign.pin(p, 5, retakeOrder(m));
        p.sendSystemMessage(Component.translatable("chat.shincolle:invasion.retakeop")
            .withStyle(ChatFormatting.GOLD));
        calm(p);
        // A mission that was held while the invasion ran comes back first. Otherwise a new order
        // is asked for.
        if (s.held.active()) resume(p, m.faction);
        else Campaign.renew(p);
    }

    /** an order to take the lost site back */
    static StoryData.Mission retakeOrder(StoryData.Mission lost) {
        String kind = lost.extra.getStringOr("Kind", "camp");
        int w = Math.max(1, Math.min(4, StoryHelper.kindTier(kind)));
        StoryData.Mission m = new StoryData.Mission();
        m.type = 3;
        m.faction = lost.faction;
        m.x = lost.x;
        m.y = lost.y;
        m.z = lost.z;
        m.dim = lost.dim;
        m.place = lost.place;
        // PlaceTo falls back to the place name when the lost mission had none.
        m.extra.putString("PlaceTo", lost.extra.getStringOr("PlaceTo", lost.place));
        m.giver = lost.giver;
        m.emeralds = 8 + 5 * w;
        m.merit = 20 + 12 * w;
        m.exp = 60 + 35 * w;
        m.trust = 8;
        m.high = true;
        m.extra.putInt("Tier", Math.max(1, lost.extra.getIntOr("Tier", 1)));
        m.extra.putString("Kind", kind);
        m.extra.putBoolean("Recover", true);
        return m;
    }

    /** the player gave the invasion up: the site is lost, wrecked at once if
     * the player dropped it in the middle of the fight */
    public static void dropped(ServerPlayer p, StoryData.Mission m) {
        ServerLevel level = p.level().getServer().overworld();
        // The site is wrecked at once only if the fight is under way and the player is in the
        // overworld within 110 blocks of the site.
        boolean wreckNow = fighting(m) && p.level() == level
            && p.distanceToSqr(m.x, p.getY(), m.z) < 110.0 * 110.0;
        lost(p, m, wreckNow ? level : null, wreckNow ? LOST_PEOPLE : LOST_DROPPED);
    }

    /** removes the invaders of an ended invasion */
    public static void ended(ServerPlayer p, StoryData.Mission m) {
        bar(p, null, 0);
        ServerLevel ow = p.level().getServer().overworld();
        ListTag ids = m.extra.getListOrEmpty("Ids");
        for (int i = 0; i < ids.size(); i++) {
            try {
                Entity e = ow.getEntity(UUID.fromString(ids.getStringOr(i, "")));
                // only bodies still tagged as invaders
                if (e != null && e.entityTags().contains(TAG)) e.discard();
            } catch (IllegalArgumentException ignored) { }
        }
    }

    /** garrisons taken sites that are waiting for it once a player comes within 100 blocks */
    private static void waitingWrecks(MinecraftServer server) {
        SiteState st = SiteState.get(server);
        List<Long> keys = st.waitingWrecks();
        if (keys.isEmpty()) return;
        ServerLevel ow = server.overworld();
        // One arrive per site, even when several players are near. The labelled continue skips to
        // the next key.
        next: for (long k : keys) {
            int x = SiteState.keyX(k), z = SiteState.keyZ(k);
            for (ServerPlayer p : ow.players()) {
                double dx = p.getX() - x, dz = p.getZ() - z;
                if (dx * dx + dz * dz >= 100.0 * 100.0) continue;
                arrive(ow, x, z);
                continue next;
            }
        }
    }

    /** fills a taken site with the enemy's garrison and starts its wreck; a
     * hold-only site waits {@link #HOLD_LATER} after it fell and is not wrecked */
    public static void arrive(ServerLevel level, int x, int z) {
        SiteState st = SiteState.get(level.getServer());
        int enemy = st.takenBy(x, z);
        int y = st.takenFloor(x, z);
        // A negative takenBy means the site is not taken. A site with no wreck waiting is skipped
        // as well.
        if (enemy < 0 || !st.wreckWaits(x, z)) return;
        boolean holdOnly = st.holdOnly(x, z);
        // A hold-only site waits HOLD_LATER ticks (6000 = 5 min) after it fell before it gets a
        // garrison.
        if (holdOnly && level.getGameTime() - st.fellAt(x, z) < HOLD_LATER) return;
        BlockPos c = new BlockPos(x, y, z);
        // only when its entities are loaded; the scan tries again later
        if (!level.areEntitiesLoaded(ChunkPos.pack(c))) return;
        // The site is marked done before soldiers spawn. A spot where no ground is found is
        // skipped, and the garrison is not retried.
        st.wrecked(x, z);
        String kind = st.takenKind(x, z);
        int r = Battle.reach(kind);
        String tag = Battle.garrisonTag(enemy);
        // Live, unsurrendered soldiers with the enemy's garrison tag within r blocks sideways and
        // 24 up or down are counted. Only the shortfall up to the kind's garrison size is spawned.
        int have = level.getEntitiesOfClass(EntitySoldierMob.class,
            new AABB(c).inflate(r, 24, r),
            e -> e.isAlive() && e.entityTags().contains(tag) && !e.isSurrendered()).size();
        for (int i = have; i < Garrison.soldiers(kind); i++) {
            BlockPos at = Battle.ground(level, x + 0.5, z + 0.5,
                y, 3, Math.max(6, r * 0.7), 16, null);
            if (at == null) continue;
            EntitySoldierMob s = new EntitySoldierMob(level);
            s.setSpawnFaction(enemy);
            s.setLookWorldgen(SoldierLook.random(new Random(level.getRandom().nextLong()), enemy));
            s.addTag(tag);
            // The first new soldier gets initAttrs(1); the rest keep their defaults.
            if (i == have) s.initAttrs(1);
            s.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5,
                level.getRandom().nextFloat() * 360f, 0);
            s.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
            s.setPersistenceRequired();
            level.addFreshEntity(s);
        }
        if (!holdOnly && ConfigHandler.invasionWreck) Wreck.start(level, c, kind);
    }

    private static void tickBar(ServerPlayer p, StoryData.Mission m, long now) {
        Component place = StoryHelper.text(m.place);
        if (m.extra.getIntOr("Stage", 0) == 1) {
            // Total is at least 1 so the division below never divides by zero.
            int total = Math.max(1, m.extra.getIntOr("Total", 1));
            int left = m.extra.getIntOr("Left", 0);
            int wave = m.extra.getIntOr("Wave", 1), waves = m.extra.getIntOr("Waves", 1);
            long next = m.extra.getLongOr("NextAt", 0);
            if (next > 0) {
                bar(p, Component.translatable("gui.shincolle:invasion.bar.pause",
                    place, wave + 1, waves, Math.max(1, (next - now) / 20)), 1.0f);
                return;
            }
            if (waves > 1) {
                bar(p, Component.translatable("gui.shincolle:invasion.bar.wave",
                    place, wave, waves, left),
                    (float) left / total);
                return;
            }
            bar(p, Component.translatable("gui.shincolle:invasion.bar.fight",
                place, left), (float) left / total);
            return;
        }
        long due = m.extra.getLongOr("Due", now);
        long told = m.extra.getLongOr("Told", now);
        if (now >= due) {
            bar(p, Component.translatable("gui.shincolle:invasion.bar.now", place), 0);
            return;
        }
        long secs = (due - now) / 20;
        // Example: 125 s is shown as "2:05".
        String time = (secs / 60) + ":" + (secs % 60 < 10 ? "0" : "") + (secs % 60);
        bar(p, Component.translatable("gui.shincolle:invasion.bar.coming", place, time),
            (float) (due - now) / Math.max(1, due - told));
    }

    /** shows, updates or (with a null name) removes the player's boss bar */
    private static void bar(ServerPlayer p, Component name, float progress) {
        // There is one bar per player UUID. A null name removes both the bar and its map entry.
        ServerBossEvent b = BARS.get(p.getUUID());
        if (name == null) {
            if (b != null) {
                b.removeAllPlayers();
                BARS.remove(p.getUUID());
            }
            return;
        }
        if (b == null) {
            b = new ServerBossEvent(UUID.randomUUID(), name, BossEvent.BossBarColor.RED,
                BossEvent.BossBarOverlay.NOTCHED_10);
            BARS.put(p.getUUID(), b);
        }
        b.setName(name);
        b.setProgress(Math.max(0f, Math.min(1f, progress)));
        // The bar is kept showing only to this player object. It is re-added when the same UUID
        // comes back as a new player object.
        if (!b.getPlayers().contains(p)) {
            b.removeAllPlayers();
            b.addPlayer(p);
        }
    }

    /** calls an offensive at the nearest site at war, unless an invasion or
     * battle is already on */
    private static void offensiveAt(ServerPlayer p, MinecraftServer server, BlockPos at, int faction, int tier,
            int reach) {
        StoryData.Mission m = StoryHelper.story(p).mission;
        if (p.isRemoved() || is(m) || Battle.inBattle(m)) return;
        SiteIndex.Site site = StoryHelper.site(server.overworld(), at, faction, 0,
            Math.max(1, Math.min(OFFENSIVE_REACH, reach)), k -> StoryHelper.warKind(tier, k));
        if (site != null) start(p, site, OFFENSIVE, offensiveDelay);
    }

    /** calls a counterattack at a site at war, unless an invasion or battle
     * is already on */
    private static void counterAt(ServerPlayer p, MinecraftServer server, BlockPos from, int faction,
            int tier, int reach) {
        // Counterattacks look for sites between 24 blocks and the reach, with the outer radius
        // clamped to 25..1500.
        if (p.isRemoved() || is(StoryHelper.story(p).mission) || Battle.inBattle(StoryHelper.story(p).mission)) return;
        SiteIndex.Site site = StoryHelper.site(server.overworld(), from, faction, 24,
            Math.max(25, Math.min(COUNTER_REACH, reach)), k -> StoryHelper.warKind(tier, k));
        if (site != null) start(p, site, COUNTER, counterDelay);
    }
}
