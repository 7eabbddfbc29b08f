/*
 * Runs a scripted prologue for each player on two islands built in a separate dimension, then
 * sends the player home to the overworld, and later stages a reunion with the heroine. Each run is
 * a Run held in memory and keyed by the player's UUID, and sits in its own slot 2048 blocks apart
 * along x. The end of every server tick drives each run through the acts from BUILD to FLIGHT, and
 * a running cutscene (the film fields) can hold an act until its timeline finishes. Talk answers
 * and the public hooks introLanded(), flown(), landing() and advance() move the same Run forward,
 * and most of them first check that the act is still the expected one. The story fields proStep,
 * proSlot, proMode, proBack and heroine persist, while runs do not, so joins and server starts
 * finish or release what a lost run left behind. Every way out ends in back(), which empties the
 * area, takes back the kit and flies or puts the player home.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyItems;
import com.brirera.shincolle.compat.LegacyWorld;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.other.EntityTransportPlane;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.entity.soldier.SoldierNames;
import com.brirera.shincolle.handler.ConfigHandler;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.network.CommanderPanelPackets;
import com.brirera.shincolle.npc.CaptainHelper;
import com.brirera.shincolle.utility.CommanderHelper;
import com.brirera.shincolle.utility.EntityHelper;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalStars;
import com.brirera.shincolle.utility.OriginalsHelper;
import com.brirera.shincolle.utility.SafeTick;
import com.brirera.shincolle.worldgen.Spawns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.SwingAnimation;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The prologue: a scripted run on two islands in a dimension of its own, ending with a flight
 * home to the overworld.
 *
 * Layout around each run's origin:
 *   island A   x -32..32  — landing pad, capsule hut, store house, camp
 *   causeway   x 26..55
 *   island E   around x 70 — the enemy fort
 */
public final class Prologue {

    /**
     * Key of the prologue dimension; in() and world() compare against it, with testWorld accepted
     * in its place.
     */
    public static final ResourceKey<Level> DIM =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("shincolle", "prologue"));

    // Acts.
    public static final int NONE = 0;
    /**
     * Act numbers, stored both in Run.step and in the story's proStep; code compares them with <
     * and >, so their order matters, e.g. ARRIVE..FAREWELL is the span in which leaving the
     * dimension ends the run and checkpoint() shows a waypoint.
     */
    public static final int BUILD = 1;
    public static final int ARRIVE = 2;
    public static final int ASSAULT = 3;
    public static final int TRAP = 4;
    public static final int RUN = 5;
    public static final int DOWN = 6;
    public static final int WAKE = 7;
    public static final int ESCAPE = 8;
    public static final int FAREWELL = 9;
    public static final int FLIGHT = 10;
    public static final int LANDING = 11;

    /** Distance between the origins of two runs along x. */
    public static final int SPACING = 2048;

    /**
     * GROUND is the y of the top ground layer that column() lays; WALK is the y that walk(), the
     * spawns and the waypoint pins use.
     */
    public static final int GROUND = 6;
    public static final int WALK = 7;

    /**
     * Tag on every entity spawned for a run; mark() also adds TAG + "_" + the owner's UUID, which
     * ours() parses to tie the entity to a live run.
     */
    public static final String TAG = "sc_prologue";
    /** Item tag key marking the kit handed out for the prologue. */
    private static final String KIT = "ShinPrologue";
    /** The heroine's ship level, and the commander level the reunion waits for. */
    public static final int REUNION_LEVEL = 90;
    /** Ticks before a heroine who was asked to wait comes again. */
    private static final long REUNION_AGAIN = 48000L;
    /** Ticks after landing during which the player is left alone. */
    public static final long QUIET = 6_000L;

    // Cutscenes.
    private static final int F_NONE = 0;
    /**
     * Only F_IN, F_TRAP and F_DOWN have timelines in film(); F_OUT lets step() keep running the
     * act beneath it.
     */
    private static final int F_IN = 1;
    private static final int F_TRAP = 2;
    private static final int F_DOWN = 3;
    private static final int F_OUT = 4;

    // Geometry, all offsets from a run's origin.

    static final int A_RX = 30;      // island A half extents
    static final int A_RZ = 18;
    static final int PAD_X = -22;    // landing pad
    static final int PAD_Z = 0;
    static final int CAP_X = 8;      // healing capsule
    static final int CAP_Z = -11;
    /**
     * The causeway's x range; its deck is seven blocks wide (z -3..3), and run() treats x 36..48
     * on it as the gate where the player is knocked down.
     */
    static final int BRIDGE_X0 = 26;
    static final int BRIDGE_X1 = 55;
    static final int E_X = 70;       // island E centre and radius
    static final int E_R = 18;

    static final int POST = 8;

    /**
     * Blocks placed per tick by build(); for example, 10,000 places take three ticks (4000, 4000,
     * then 2000).
     */
    private static final int PER_TICK = 4000;
    /**
     * Ticks after joining before a factionless player is asked; 40 ticks is two seconds at the
     * normal 20 ticks per second.
     */
    private static final int ASK_DELAY = 40;
    /** How far from island A the player may stray before being put back on the pad. */
    private static final int FAR = 150;

    // --- State of a run ---

    private static final class Run {
        /**
         * The owner, also the run's key in RUNS, and the origin that every layout and spawn offset
         * is added to.
         */
        final UUID who;
        final BlockPos o;
        final int faction;
        /**
         * The opposing faction, computed as 1 - faction: faction 0 gives 1 and faction 1 gives 0.
         */
        final int enemy;

        /**
         * Current act, kept equal to the story's proStep by to().
         */
        int step;
        /**
         * Server tick at which the act began; step() measures t from it, and introLanded() resets
         * it.
         */
        long at;
        /**
         * Tick of the last say(); spared() uses it to space out the "hurt" message by 200 ticks.
         */
        long saidAt;
        /**
         * Tick of the heroine's last bolt; each act compares now - shotAt with its own cooldown,
         * e.g. 50 ticks in the assault and 30 in the trap.
         */
        long shotAt;
        /**
         * Tick of the last blast during the escape, which fires every 20 ticks.
         */
        long blastAt;

        // building
        List<Place> todo;
        int done;

        // who is out there
        UUID heroine;
        /**
         * These UUIDs are looked up in the level each tick, and the entities may be gone or
         * unloaded, so every use checks for null.
         */
        UUID mate;
        UUID plane;
        final List<UUID> allies = new ArrayList<>();
        final List<UUID> foes = new ArrayList<>();
        final List<UUID> bosses = new ArrayList<>();
        /**
         * Fort guards' home blocks, read by guard() to send idle guards back.
         */
        final Map<UUID, BlockPos> posts = new HashMap<>();
        /**
         * Blast centres that burn() smokes; blast() keeps only the newest 30.
         */
        final List<BlockPos> fires = new ArrayList<>();

        // waves
        int wave;
        /**
         * Soldiers landed by ashore() since the last ambush(); trap() reads spawned minus left()
         * as the number fallen.
         */
        int spawned;
        /**
         * Tick the current wave began; the second wave is due 200 ticks after the first.
         */
        long waveAt;
        /**
         * Whether the act's talk has opened; to() clears it, so each act opens its talk once.
         */
        boolean talked;
        /**
         * Set by flown(); on the next tick, tick() sends the player home by plane.
         */
        boolean flown;

        // The cutscene running over the current act: F_NONE, F_IN, F_TRAP, F_DOWN or F_OUT.
        int film;
        /**
         * Tick the current cutscene began; film() measures its timeline from here.
         */
        long filmAt;
        /** Where the player was when the trap cutscene began, restored when it ends. */
        Vec3 before;

        Run(UUID who, BlockPos o, int faction) {
            this.who = who;
            this.o = o;
            this.faction = faction;
            this.enemy = 1 - faction;
        }

        /**
         * True when u is the heroine, the guide, the plane, an ally, a foe or a machine of this
         * run; u must not be null, since equals is called on it.
         */
        boolean has(UUID u) {
            return u.equals(heroine) || u.equals(mate) || u.equals(plane)
                    || allies.contains(u) || foes.contains(u) || bosses.contains(u);
        }
    }

    /**
     * Live runs by player UUID, held only in memory. The story's proStep and proSlot outlast them,
     * which is why joined() and started() clean up after runs lost to a disconnect or a restart.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /** Set by tests to stand in for the prologue dimension. */
    public static ServerLevel testWorld;

    // --- Boot ---

    private static final Map<UUID, Long> ASK = new HashMap<>();

    private Prologue() {
    }

    public static void init() {
        // Every server tick ends with a call to tick(), run through SafeTick under the label
        // "prologue".
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("prologue", () -> tick(server)));

        // The join handling is scheduled with server.execute so that it runs as a server task
        // after the connection event.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> joined(handler.player)));
        // A disconnect drops a pending faction question; joined() queues it again at the next
        // login.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ASK.remove(handler.player.getUUID()));

        ServerLifecycleEvents.SERVER_STARTED.register(Prologue::started);
        // On stop, the in-memory state is reset, so a later start in the same process begins
        // empty.
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            RUNS.clear();
            ASK.clear();
            reserved = Set.of();
        });

        // A player in a run is not allowed to die, except to /kill and the void.
        ServerLivingEntityEvents.ALLOW_DEATH.register((e, src, amount) ->
                !(e instanceof ServerPlayer p) || !spared(p, src));

        // A player who died anyway leaves the run.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldP, newP, alive) -> {
            // alive is false for a respawn after death, and proStep > 0 means the player was still
            // in the prologue.
            if (!alive && story(newP).proStep > 0) finishNow(newP);
        });

        // Entities of a run that no longer exists are leftovers; stray drops and orbs in the dimension too.
        ServerEntityEvents.ENTITY_LOAD.register((e, level) -> {
            // Checked whenever an entity loads, so run entities saved in chunks outlive their run
            // only until they load again.
            if (e.entityTags().contains(TAG) && !ours(e)) {
                e.discard();
                return;
            }
            // Applies only inside the prologue dimension; item entities owned by a player are
            // kept, so cleanup() can hand them back.
            if (level.dimension() == DIM && (e instanceof ExperienceOrb
                    || e instanceof ItemEntity it && !(it.getOwner() instanceof Player))) {
                e.discard();
            }
        });
    }

    private static StoryData.Story story(ServerPlayer p) {
        return StoryHelper.story(p);
    }

    /**
     * proStep > 0 covers every act from BUILD through LANDING, including the flight home.
     */
    public static boolean busy(ServerPlayer p) {
        return p.level().getServer() != null && story(p).proStep > 0;
    }

    /** True for the prologue dimension, or the test world standing in for it. */
    public static boolean in(Level level) {
        return level != null && (level.dimension() == DIM || level == testWorld);
    }

    /** The islands' world: the real dimension, or the test world. */
    static ServerLevel world(MinecraftServer server) {
        // Uses testWorld only when it belongs to this server; otherwise it looks up the real
        // dimension, which may be null.
        return testWorld != null && testWorld.getServer() == server ? testWorld : server.getLevel(DIM);
    }

    /** True for a while after the player has landed home. */
    public static boolean quiet(ServerPlayer p) {
        StoryData.Story s = story(p);
        // proLanded is the overworld game time at landing, and 0 means never landed; with QUIET at
        // 6000 ticks, a landing at tick 10000 is quiet until 16000.
        return s.proLanded > 0L && p.level().getServer().overworld().getGameTime() - s.proLanded < QUIET;
    }

    // --- Reserved heroines ---

    /** Ship classes chosen as heroines that have not been met yet. */
    private static volatile Set<Integer> reserved = Set.of();

    /**
     * Lets other code skip ship classes that some story holds as an unmet heroine.
     */
    public static boolean reserved(int cls) {
        return reserved.contains(cls);
    }

    /**
     * Only the first tag with the run prefix is read; a suffix that is not a UUID makes the entity
     * count as a leftover.
     */
    private static boolean ours(Entity e) {
        for (String t : e.entityTags()) {
            if (!t.startsWith(TAG + "_")) continue;
            try {
                return RUNS.containsKey(UUID.fromString(t.substring(TAG.length() + 1)));
            } catch (IllegalArgumentException x) {
                return false;
            }
        }
        return false;
    }

    /**
     * Adds both the shared tag and the per-owner tag that ours() and ENTITY_LOAD rely on.
     */
    private static void mark(Entity e, Run r) {
        e.addTag(TAG);
        e.addTag(TAG + "_" + r.who);
    }

    private static void started(MinecraftServer server) {
        // Rebuilds the reserved set from stored stories before any run can start.
        refresh(server);
        ServerLevel level = world(server);
        if (level == null) return;
        // Runs do not survive a restart: release the chunks they had forced.
        for (StoryData.Story s : StoryData.get(server).all().values()) {
            if (s.proSlot >= 0) forced(level, origin(s.proSlot), false);
        }
    }

    /** Recomputes the reserved heroine classes from every stored story. */
    public static void refresh(MinecraftServer server) {
        // A class stays reserved from the moment a story picks it until heroineMet is set; the set
        // is published as an immutable copy in one assignment, so readers see either the old set
        // or the new one whole.
        Set<Integer> out = new HashSet<>();
        for (StoryData.Story s : StoryData.get(server).all().values()) {
            if (s.heroine >= 0 && !s.heroineMet) out.add(s.heroine);
        }
        reserved = Set.copyOf(out);
    }

    private static void joined(ServerPlayer p) {
        // A player removed before this deferred call ran is skipped.
        if (p.isRemoved()) return;
        StoryData.Story s = story(p);
        if (s.proStep > 0 && !RUNS.containsKey(p.getUUID())) {
            // The run was lost while the player was away.
            finishNow(p);
            return;
        }
        // Schedules the faction question ASK_DELAY ticks ahead; tick() asks once that time passes,
        // if the player is still factionless and not busy.
        if (FactionHelper.faction(p) == FactionHelper.NONE) ASK.put(p.getUUID(), (long) p.level().getServer().getTickCount() + ASK_DELAY);
    }

    /** Announces the faction choice and opens the panel that asks it. */
    public static void ask(ServerPlayer p) {
        // Opens the commander panel on the faction question, and the chat line names the key bound
        // to open it again.
        CommanderPanelPackets.ask(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:faction.choose",
                        Component.keybind("key.shincolle.commander")).withStyle(ChatFormatting.GOLD));
    }

    public static boolean wants(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        // Offered only when enabled and when the dimension exists, and only to a player with no
        // run who has not finished or been guided through the prologue and has no home plot.
        if (!ConfigHandler.prologue || server == null || world(server) == null) return false;
        StoryData.Story s = story(p);
        return s.proStep == 0 && !s.proDone && !s.guided && Home.plot(p) == null;
    }

    /** The answer the commander panel sends. Returns false when the prologue is not wanted. */
    public static boolean choose(ServerPlayer p, int faction) {
        if (!wants(p)) return false;
        StoryData.Story s = story(p);
        // Marked busy while joining, so the join is not treated as outside the prologue.
        s.proStep = BUILD;
        FactionHelper.join(p, faction);
        // Joining can fail; then the busy marker is cleared, and true still reports that the
        // answer was handled.
        if (FactionHelper.faction(p) != faction) {
            s.proStep = 0;
            return true;
        }
        if (!start(p)) {
            // No run could start: continue with the ordinary join.
            s.proStep = 0;
            StoryHelper.markDirty(p);
            StoryHelper.onJoined(p, faction);
        }
        return true;
    }

    /** Starts the prologue again for a player not already in it. */
    public static boolean replay(ServerPlayer p) {
        // A player already in a run, or a server without the dimension, gets false; a factionless
        // player is asked first instead.
        if (RUNS.containsKey(p.getUUID()) || world(p.level().getServer()) == null) return false;
        if (FactionHelper.faction(p) == FactionHelper.NONE) {
            ask(p);
            return true;
        }
        // An active mission is cancelled before the replay starts.
        if (StoryHelper.story(p).mission.active()) StoryHelper.cancel(p, false);
        return start(p);
    }

    static boolean start(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        ServerLevel level = world(server);
        int faction = FactionHelper.faction(p);
        // Refuses without the dimension, without a faction, or when a run already exists.
        if (level == null || faction == FactionHelper.NONE || RUNS.containsKey(p.getUUID())) return false;
        StoryData.Story s = story(p);

        // The slot picks the run's origin; a story that still holds a slot keeps it taken even
        // when its run is gone.
        int slot = freeSlot(server);
        BlockPos o = origin(slot);

        s.proStep = BUILD;
        s.proSlot = slot;
        ServerLevel ow = server.overworld();
        // The return point is the player's spot when in the overworld, otherwise world spawn, and
        // it is stored packed as a long.
        BlockPos back = p.level() == ow ? p.blockPosition() : LegacyWorld.spawnPos(ow);
        s.proBack = back.asLong();
        // The heroine is chosen once per story and kept for replays and the later reunion.
        if (s.heroine < 0) s.heroine = chooseHeroine(server, faction);
        refresh(server);

        StoryHelper.markDirty(p);
        StoryHelper.whenKnown(server, back, faction, 400.0, reach -> { });

        Run r = new Run(p.getUUID(), o, faction);
        r.step = BUILD;
        r.at = server.getTickCount();
        // The full block list is computed now but placed over later ticks by build().
        r.todo = layout(o, faction);
        RUNS.put(p.getUUID(), r);
        // Forced chunks keep the area loaded without the player nearby; back() or cleanup()
        // release them.
        forced(level, o, true);
        Film.on(p);
        Film.eyes(p, false, 20, false);
        Film.cardLater(p, 10, Component.translatable("gui.shincolle:prologue.card"));
        p.sendSystemMessage(Component.translatable("chat.shincolle:prologue.begins").withStyle(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Lowest slot that no stored story holds: with slots 0, 1 and 3 taken, it returns 2.
     */
    private static int freeSlot(MinecraftServer server) {
        Set<Integer> used = new HashSet<>();
        for (StoryData.Story s : StoryData.get(server).all().values()) {
            if (s.proSlot >= 0) used.add(s.proSlot);
        }
        int k = 0;
        while (used.contains(k)) k++;
        return k;
    }

    static BlockPos origin(int slot) {
        // Runs in the test world are moved far out.
        int far = testWorld != null ? 60_000 : 0;
        // Slot 2 without a test world gives (5120, 0, 1024); runs share z and step by SPACING
        // along x.
        return new BlockPos(1024 + slot * SPACING + far, 0, 1024 + far);
    }

    private static void forced(ServerLevel level, BlockPos o, boolean on) {
        int r = 8; // margin in blocks around the islands
        // x runs from 98 blocks west of the origin, past the planes' starts 60 and 70 blocks west
        // of the pad, to 96 east, and z spans ±26; slot 0 covers chunks x 57..70 and z 62..65, 56
        // chunks.
        for (int cx = (o.getX() + PAD_X - 76) >> 4; cx <= (o.getX() + E_X + E_R + r) >> 4; cx++) {
            for (int cz = (o.getZ() - A_RZ - r) >> 4; cz <= (o.getZ() + A_RZ + r) >> 4; cz++) {
                level.setChunkForced(cx, cz, on);
            }
        }
    }

    private static boolean loaded(ServerLevel level, BlockPos o) {
        // Samples every 16 blocks along x from -30 to 88 and along z from -18 to 18, 8 by 3
        // points, and stops at the first unloaded one.
        for (int x = o.getX() - A_RX; x <= o.getX() + E_X + E_R; x += 16) {
            for (int z = o.getZ() - A_RZ; z <= o.getZ() + A_RZ; z += 16) {
                if (!level.isLoaded(new BlockPos(x, 0, z))) return false;
            }
        }
        return true;
    }

    /**
     * A random female original of the faction's highest star rating, preferring one that is
     * released, not reserved and not already a captain in the overworld. -1 when there is none.
     */
    static int chooseHeroine(MinecraftServer server, int faction) {
        int[] pool = Spawns.originalsOf(faction);
        OriginalsData od = OriginalsData.get(server);
        Set<Integer> seen = new HashSet<>();
        // Ship classes already serving as captains in the overworld are avoided where possible.
        for (Entity e : server.overworld().getAllEntities()) {
            if (e instanceof PlayableShipEntity ship && ship.isCaptain()) seen.add(ship.getShipClass());
        }
        int top = 0;
        // Top star rating among female classes; only classes at that rating become candidates.
        for (int c : pool) if (!EntityMaleOriginal.isMaleClass(c)) top = Math.max(top, OriginalStars.of(c));

        List<Integer> best = new ArrayList<>();
        List<Integer> free = new ArrayList<>();
        List<Integer> all = new ArrayList<>();
        for (int c : pool) {
            if (OriginalStars.of(c) < top || EntityMaleOriginal.isMaleClass(c)) continue;
            all.add(c);
            OriginalsData.Entry e = od.get(c);
            // A class with no record, or one marked released, counts as free to hand out.
            if (e == null || e.released) {
                free.add(c);
                if (!reserved.contains(c) && !seen.contains(c)) best.add(c);
            }
        }
        // Falls back from best to free to all; for example, when every top class is reserved, a
        // free one is still picked.
        List<Integer> l = !best.isEmpty() ? best : !free.isEmpty() ? free : all;
        if (l.isEmpty()) for (int c : pool) if (!EntityMaleOriginal.isMaleClass(c)) l.add(c);
        // A random pick using the overworld's random; -1 when the pool holds no female class.
        return l.isEmpty() ? -1 : l.get(server.overworld().getRandom().nextInt(l.size()));
    }

    // --- Tick ---

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();

        if (!ASK.isEmpty()) {
            // Each due entry is removed whether or not the question is sent, so a player who
            // gained a faction or entered a run meanwhile is not asked later.
            ASK.entrySet().removeIf(en -> {
                if (now < en.getValue()) return false;
                ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
                if (p != null && FactionHelper.faction(p) == FactionHelper.NONE && !busy(p)) ask(p);
                return true;
            });
        }

        if (!RUNS.isEmpty()) {
            ServerLevel level = world(server);
            // Iterates a copy, because finishNow() and back() remove runs from RUNS during the
            // loop.
            for (Run r : new ArrayList<>(RUNS.values())) {
                ServerPlayer p = server.getPlayerList().getPlayer(r.who);
                // A logged-out player, or a missing dimension, ends the run quietly; the story
                // keeps proStep, so joined() finishes it at the next login.
                if (p == null || level == null) {
                    RUNS.remove(r.who);
                    if (level != null) cleanup(level, r, null);
                    continue;
                }
                // flown() only sets the flag; the trip home happens here, on the next tick.
                if (r.flown) {
                    back(p, true);
                    continue;
                }
                // Left the islands mid-run.
                if (r.step >= ARRIVE && r.step <= FAREWELL && p.level() != level) {
                    finishNow(p);
                    continue;
                }
                step(server, level, r, p, now);
            }
        }

        // Reunion checks run every 200 ticks, at ticks 61, 261, 461 and so on.
        if (now % 200L == 61L) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) reunionTick(p);
        }
    }

    /**
     * The one place where acts change: it updates run and story together, clears talked, and syncs
     * the player.
     */
    private static void to(ServerPlayer p, Run r, int step, long now) {
        r.step = step;
        r.at = now;
        r.talked = false;
        story(p).proStep = step;
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
    }

    private static void step(MinecraftServer server, ServerLevel level, Run r, ServerPlayer p, long now) {
        long t = now - r.at;

        if (r.step == BUILD) {
            build(level, r, p, now);
            return;
        }

        // Null when the heroine failed to spawn or is unloaded; each act below checks for that.
        Entity hero = r.heroine == null ? null : level.getEntity(r.heroine);

        if (r.step >= ARRIVE && r.step <= FLIGHT) {
            // The guide follows, and fires smoke, in every act from ARRIVE to FLIGHT.
            follow(level, r, p);
            if (now % 8L == 0L) burn(level, r);

            // A running cutscene holds the act, except the last one.
            if (r.film != F_NONE) {
                film(level, r, p, hero, now);
                if (r.film != F_OUT) return;
            }

            // Strayed too far from the islands: back to the pad.
            if (r.step != DOWN && r.step != FLIGHT && p.getVehicle() == null
                    && Math.hypot(p.getX() - r.o.getX() - 30.0, p.getZ() - r.o.getZ()) > FAR) {
                // Distance is measured from x +30 of the origin, between the two islands; past 150
                // blocks the player is put on the pad, 3 blocks south of its centre, facing east.
                p.teleportTo(level, r.o.getX() + PAD_X + 0.5, 7.0, r.o.getZ() + PAD_Z + 3.5, Set.of(), -90F, 0F, true);
                say(p, r, "far");
            }
        }

        switch (r.step) {
            case ARRIVE -> {
                // Until the talk opens, the heroine walks to a spot 3 blocks east of the player,
                // but not while the player still rides the plane.
                if (!r.talked && hero != null && p.getVehicle() == null) {
                    walk(hero, p.getX() + 3.0, p.getZ() + 0.5, 0.18, p);
                }
                // The talk opens 60 ticks after landing or once the heroine is within 4.5 blocks
                // (20.25 squared), whichever comes first.
                if (!r.talked && p.getVehicle() == null
                        && (t > 60L || hero != null && hero.distanceToSqr(p) < 20.25)) {
                    r.talked = true;
                    welcome(p, r, hero);
                }
            }
            case ASSAULT -> assault(level, r, p, hero, now, t);
            case TRAP -> trap(level, r, p, hero, now, t);
            case RUN -> run(level, r, p, hero, now, t);
            case WAKE -> {
                // She stands 3 blocks south of the capsule, outside its glass case, facing the
                // player once there.
                if (hero != null) walk(hero, r.o.getX() + CAP_X + 0.5, r.o.getZ() + CAP_Z + 3.0, 0.15, p);
                if (!r.talked && t >= 15L) {
                    r.talked = true;
                    awake(p, r, hero, false);
                }
                // Shells every 40 ticks at 14 to 26 blocks away, as an effect only, while the
                // player decides.
                if (t % 40L == 20L) blast(level, r, spotAround(level, r, p, 14, 26), 0, false);
            }
            case ESCAPE -> escape(level, r, p, hero, now, t);
            case FAREWELL -> {
                if (!r.talked && t >= 10L) {
                    r.talked = true;
                    farewell(p, r, hero);
                }
                if (t % 30L == 0L) {
                    // Farewell shells break blocks within a 2.5 radius and leave fires.
                    blast(level, r, spotAround(level, r, p, 14, 28), 2.5, true);
                }
            }
            case FLIGHT -> {
                // The heroine stays behind and covers the plane.
                if (hero != null) walk(hero, r.o.getX() + 4, r.o.getZ() + 1, 0.16, null);
                if (hero instanceof LivingEntity he) {
                    if (now - r.shotAt >= 20L) {
                        // In this act she also targets the machines, with 30 blocks reach and one
                        // shot per 20 ticks.
                        LivingEntity f = nearest(level, r, hero, 30.0, true);
                        if (f != null) {
                            r.shotAt = now;
                            // Share 0.010 against machines, 1.2 of max health against soldiers;
                            // bolt() raises any hit to at least 4, so a 300-health machine takes
                            // 4, not 3.
                            bolt(level, he, f, r.faction, f instanceof EntityBoss ? 0.010F : 1.2F);
                        }
                    }
                }
                // Shells around the heroine, or around the player if she is gone, 6 to 22 blocks
                // away.
                if (t % 15L == 0L) blast(level, r, spotAround(level, r, hero != null ? hero : p, 6, 22), 2.5, true);
            }
            default -> { }
        }
    }

    private static void film(ServerLevel level, Run r, ServerPlayer p, Entity hero, long now) {
        // t counts from filmAt, and each event fires on one exact tick, so the timelines depend on
        // film() being called every tick, as step() does while a cutscene runs.
        long t = now - r.filmAt;
        Component her = heroName(level, r, p);
        switch (r.film) {
            case F_IN -> {
                // The F_IN timeline shows the place card at 20 and pilot lines at 55, 115 and 175;
                // the cutscene itself ends in introLanded() when the plane lands.
                if (t == 20L) {
                    Film.card(p, Component.translatable("gui.shincolle:prologue.place",
                            FactionHelper.factionName(r.faction)));
                }
                if (t == 55L) Film.line(p, pilotName(p.getVehicle()),
                        Component.translatable("talk.shincolle:prologue.intro.0"), 60);
                if (t == 115L) Film.line(p, pilotName(p.getVehicle()),
                        Component.translatable("talk.shincolle:prologue.intro.1", heroShip(hero, her)), 60);
                if (t == 175L) Film.line(p, pilotName(p.getVehicle()),
                        Component.translatable("talk.shincolle:prologue.intro.2"), 50);
            }
            case F_TRAP -> {
                // The heroine is held in place for the first three seconds.
                if (hero != null && t < 60L) walk(hero, hero.getX(), hero.getZ(), 0.0, p);
                // Tick 1 saves the player's position for the restore at 215, and the allies stop
                // and cheer.
                if (t == 1L) {
                    r.before = p.position();
                    Film.line(p, her, Component.translatable("talk.shincolle:prologue.cleared"), 50);
                    for (UUID u : r.allies) {
                        if (level.getEntity(u) instanceof EntitySoldierMob s) {
                            s.setTarget(null);
                            s.getNavigation().stop();
                            s.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);
                            level.sendParticles(ParticleTypes.HAPPY_VILLAGER, s.getX(), s.getY() + 2.1, s.getZ(),
                                    6, 0.3, 0.2, 0.3, 0.0);
                        }
                    }
                }
                if (t == 55L) {
                    // The horn sounds 40 blocks east of the fort centre, beyond island E.
                    level.playSound(null, r.o.getX() + E_X + 40, 7, r.o.getZ(),
                            SoundEvents.RAID_HORN.value(), SoundSource.HOSTILE, 24F, 0.55F);
                    Film.line(p, her, Component.translatable("talk.shincolle:prologue.listen"), 50);
                }
                if (t == 100L) {
                    // At 100 the player is moved on top of the fort's east wall, at x E_X + CAP_X
                    // and y 10, to watch the eastern shore.
                    p.teleportTo(level, r.o.getX() + E_X + CAP_X + 0.5, 10, r.o.getZ() - 0.5, Set.of(), p.getYRot(), 0F, true);
                    Film.moved(p);
                    Film.look(p, r.o.getX() + E_X + 15, 8, r.o.getZ());
                }
                // The ambush at 112 sets spawned, so trap() at the end does not land a second
                // group.
                if (t == 112L) {
                    ambush(level, r, p);
                    Film.line(p, her, Component.translatable("talk.shincolle:prologue.trap"), 55);
                }
                if (t == 170L) Film.line(p, her, Component.translatable("talk.shincolle:prologue.arms"), 45);
                // At 215 the player goes back to where tick 1 found them, and the TRAP act starts.
                if (t >= 215L) {
                    if (r.before != null) p.teleportTo(level, r.before.x, r.before.y, r.before.z, Set.of(), p.getYRot(), 0F, true);
                    Film.look(p, r.o.getX() + E_X + 16, 8, r.o.getZ());
                    r.film = F_NONE;
                    Film.off(p);
                    trap(level, r, p, now);
                }
            }
            case F_DOWN -> {
                // Darkness with a heartbeat, while the player is carried to the capsule.
                if (t % 25L == 15L && t < 245L) {
                    level.playSound(null, p.getX(), p.getY(), p.getZ(),
                            SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 1.2F, 0.85F);
                }
                // capsule() moves everyone and clears the field midway, so the eyes open on the
                // hut.
                if (t == 100L) capsule(level, r, p, hero);
                if (t == 115L) Film.line(p, her, Component.translatable("talk.shincolle:prologue.dark.0"), 60);
                if (t == 185L) Film.line(p, her, Component.translatable("talk.shincolle:prologue.dark.1"), 60);
                if (t == 255L) Film.eyes(p, true, 90, false);
                if (t == 275L) Film.line(p, her, Component.translatable("talk.shincolle:prologue.dark.2"), 55);
                // At 350 the WAKE act begins.
                if (t >= 350L) {
                    r.film = F_NONE;
                    Film.off(p);
                    wake(level, r, p, now);
                }
            }
            default -> { }
        }
    }

    private static Component heroName(ServerLevel level, Run r, ServerPlayer p) {
        Entity hero = r.heroine == null ? null : level.getEntity(r.heroine);
        return name(hero, p);
    }

    private static Component heroShip(Entity hero, Component or) {
        return hero instanceof PlayableShipEntity s ? OriginalsHelper.shipName(s.getShipClass()) : or;
    }

    /** The name of the passenger tagged as pilot, or a generic one. */
    private static Component pilotName(Entity plane) {
        // The first passenger with the sc_pilot tag; callers pass p.getVehicle(), so a player on
        // foot gets the generic name.
        if (plane != null) for (Entity e : plane.getPassengers()) {
            if (e.entityTags().contains("sc_pilot")) return e.getDisplayName();
        }
        return Component.translatable("talk.shincolle:prologue.pilot");
    }

    // --- Act 1: build the islands, fly the player in ---

    private static void build(ServerLevel level, Run r, ServerPlayer p, long now) {
        // Wait up to five seconds for the chunks to load.
        if (r.done == 0 && now - r.at < 100L && !loaded(level, r.o)) return;

        // The area is cleared only before the first block, removing entities still standing in the
        // slot.
        if (r.done == 0) {
            clear(level, r);
        }

        // Places at most PER_TICK blocks per call, resuming at done; ground places use flag 2 and
        // built ones flag 3, which also notifies neighbours.
        int end = Math.min(r.todo.size(), r.done + PER_TICK);
        while (r.done < end) {
            Place q = r.todo.get(r.done);
            level.setBlock(q.pos(), q.state(), q.update() ? 3 : 2);
            r.done++;
        }
        if (r.done < r.todo.size()) return;

        r.todo = null;
        enter(level, r, p, now);
    }

    /** Discards every non-player entity in the run's area. */
    private static void clear(ServerLevel level, Run r) {
        for (Entity e : level.getEntities((Entity) null, box(r), e -> !(e instanceof Player))) e.discard();
    }

    private static AABB box(Run r) {
        // Reaches 24 blocks past both islands and from y -64 to 200; relative to the origin it
        // spans x -54..112 and z -42..42.
        return new AABB(r.o.getX() - A_RX - 24, -64.0, r.o.getZ() - A_RZ - 24,
                r.o.getX() + E_X + E_R + 24, 200, r.o.getZ() + A_RZ + 24);
    }

    private static void enter(ServerLevel level, Run r, ServerPlayer p, long now) {
        StoryData.Story s = story(p);
        // The game mode id is saved so that back() can restore it; back() resets proMode to -1
        // afterwards.
        s.proMode = p.gameMode().getId();
        p.setGameMode(GameType.ADVENTURE);
        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(5F);

        cast(level, r, p);

        // The player rides a transport plane in to the pad.
        Vec3 pad = v(r, PAD_X + 0.5, 7, PAD_Z + 0.5);
        // The start is 60 blocks west of the pad and 28 above it; the player is placed 1.2 higher
        // and then seated in the plane.
        Vec3 from = pad.add(-60, 28, 0);
        p.teleportTo(level, from.x, from.y + 1.2, from.z, Set.of(), -90F, 15F, true);
        // Night vision for the whole run (duration -1); back() removes all effects.
        p.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, false, false));

        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setup(p.getUUID(), r.faction, from, pad);
        plane.scene(1);
        // Only a plane that entered the world gets a pilot and the rider.
        if (level.addFreshEntity(plane)) {
            Transport.pilot(level, plane, r.faction, from);
            p.startRiding(plane, true, true);
            plane.cruiseNow();
            plane.holdCruise(130);
            r.plane = plane.getUUID();
        } else {
            // No plane: start on the ground by the pad.
            p.teleportTo(level, pad.x, 7, pad.z + 3.0, Set.of(), -90F, 0F, true);
        }
        // ARRIVE is entered before the cutscene starts, so the F_IN timeline runs under the
        // arrival act.
        to(p, r, ARRIVE, now);

        r.film = F_IN;
        r.filmAt = now;
        Film.moved(p);
        Film.eyes(p, true, 40, false);

        // Without a plane, nothing else calls introLanded(), so it is called here.
        if (r.plane == null) introLanded(p);
    }

    private static void cast(ServerLevel level, Run r, ServerPlayer p) {
        StoryData.Story s = story(p);
        // The heroine spawns at x -13.5, z 3.5, and she and the allies face west (yaw 90), toward
        // the pad.
        Entity h = heroine(level, r, s.heroine, -13.5, 3.5, 90F);
        if (h != null) r.heroine = h.getUUID();

        // Four allies at x -12.5, -10.5, -8.5 and -6.5, z -3.5, at level 5; the first is the named
        // leader.
        for (int i = 0; i < 4; i++) {
            EntitySoldierMob a = soldier(level, r, r.faction, -12.5 + i * 2, -3.5, 90F, 5, i == 0);
            if (a != null) r.allies.add(a.getUUID());
        }
        outpost(level, r);
    }

    private static Entity heroine(ServerLevel level, Run r, int cls, double x, double z, float yaw) {
        // -1 means no heroine; a class whose entity type is missing, or is not a ship, also gives
        // none.
        if (cls < 0) return null;
        EntityType<?> t = LegacyEntities.type(ShipCalc.getEntityToSpawnName(cls));
        Entity e = t == null ? null : t.create(level, EntitySpawnReason.EVENT);
        if (!(e instanceof PlayableShipEntity ship)) return null;
        ship.snapTo(r.o.getX() + x, 7, r.o.getZ() + z, yaw, 0F);
        ship.setYHeadRot(yaw);
        ship.setYBodyRot(yaw);
        // Without AI, she moves only when walk() snaps her each tick, and she cannot be hurt.
        ship.setNoAi(true);
        ship.setPermanentlyInvulnerable(true);
        ship.setPersistenceRequired();
        mark(ship, r);
        ship.setShipLevel(Prologue.REUNION_LEVEL, true);
        CaptainHelper.equip(ship);
        ship.addGrudge(60000);
        // Null when the world refuses the entity.
        return level.addFreshEntity(ship) ? ship : null;
    }

    private static EntitySoldierMob soldier(ServerLevel level, Run r, int faction, double x, double z, float yaw,
                                             int lv, boolean leader) {
        EntitySoldierMob s = new EntitySoldierMob(level);
        s.setSpawnFaction(faction);
        // The look is drawn with a fresh Random seeded from the level's random, and the same look
        // gives a leader's name.
        long look = SoldierLook.random(new Random(level.getRandom().nextLong()), faction);
        s.setLookWorldgen(look);
        s.addTag(Battle.garrisonTag(faction));
        mark(s, r);
        // initAttrs gets 1 for a leader and 0 otherwise.
        s.initAttrs(leader ? 1 : 0);
        if (leader) {
            s.setCustomName(Component.translatable("entity.shincolle:squad.leader", SoldierNames.get(look))
                    .withStyle(ChatFormatting.AQUA));
            s.setCustomNameVisible(true);
        }
        BlockPos at = BlockPos.containing(r.o.getX() + x, 7, r.o.getZ() + z);
        s.snapTo(r.o.getX() + x, 7, r.o.getZ() + z, yaw, 0F);
        // finalizeSpawn runs before the entity enters the world, forceLevel only after; a failed
        // add returns null before the level is forced.
        s.finalizeSpawn(level, level.getCurrentDifficultyAt(at), EntitySpawnReason.EVENT, null);
        s.setPersistenceRequired();
        if (!level.addFreshEntity(s)) return null;
        s.forceLevel(lv);
        s.addTag("sc_fixedlevel");
        return s;
    }

    /** Six enemy guards inside the fort on island E, each holding its post. */
    private static void outpost(ServerLevel level, Run r) {
        // Offsets x 66, 71 and 75 at z ±4, ±5 and ±2, inside the fort walls at x 62..78; the +0.5
        // added later puts them in block centres.
        double[][] spots = {{66, -4}, {66, 4}, {71, -5}, {71, 5}, {75, -2}, {75, 2}};
        for (double[] q : spots) {
            EntitySoldierMob f = soldier(level, r, r.enemy, q[0] + 0.5, q[1] + 0.5, 90F, 3, false);
            if (f != null) {
                r.foes.add(f.getUUID());
                // The post is the block the guard actually stands in after spawning.
                r.posts.put(f.getUUID(), BlockPos.containing(f.position()));
            }
        }
    }

    // --- Act 2: arrival ---

    /** Called when the inbound plane has landed, or right away when there was none. */
    public static void introLanded(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        // Ignored unless the run is still arriving, so a late or repeated call does nothing.
        if (r == null || r.step != ARRIVE) return;
        ServerLevel level = p.level();
        // Restarts the act clock, so the welcome waits 60 ticks from landing, not from the start
        // of ARRIVE.
        r.at = level.getServer().getTickCount();
        r.plane = null;
        r.film = F_NONE;
        Film.off(p);
        StoryHelper.sync(p);
        // A guide ship that follows the player for the rest of the run.
        Entity m = EntityHelper.createShipEntity(level,
                Bond.guideClass(r.faction),
                null, p.getX() - 1.5, 7, p.getZ() + 1, true);
        // The guide spawns 1.5 blocks west and 1 south of the player; it is invulnerable, silent
        // and without AI, so only follow() moves it.
        if (m != null) {
            mark(m, r);
            m.setPermanentlyInvulnerable(true);
            m.setSilent(true);
            if (m instanceof PlayableShipEntity ms) ms.addGrudge(60000);
            if (m instanceof Mob mob) {
                mob.setNoAi(true);
                mob.setPersistenceRequired();
            }
            r.mate = m.getUUID();
        }
    }

    private static void welcome(ServerPlayer p, Run r, Entity hero) {
        // The kit shown in the talk.
        List<ItemStack> kit = List.of(
                new ItemStack(ModItems.AdmiralCannon),
                new ItemStack(Items.IRON_SWORD),
                new ItemStack(Items.IRON_CHESTPLATE),
                new ItemStack(Items.BREAD, 8));
        // The Give list goes to Talk.open as its last argument; the real items are handed out by
        // gear() when the player picks go.
        CompoundTag visual = new CompoundTag();
        ListTag give = new ListTag();
        for (ItemStack st : kit) {
            CompoundTag it = new CompoundTag();
            it.putString("Id", BuiltInRegistries.ITEM.getKey(st.getItem()).toString());
            it.putInt("Count", st.getCount());
            it.putInt("Meta", 0);
            give.add(it);
        }
        visual.put("Give", give);

        Component who = hero instanceof PlayableShipEntity hs ? OriginalsHelper.shipName(hs.getShipClass())
                : name(hero, p);
        List<Component> lines = List.of(
                Component.translatable("talk.shincolle:prologue.arrive.0", p.getDisplayName()),
                Component.translatable("talk.shincolle:prologue.arrive.name", who),
                Component.translatable("talk.shincolle:prologue.arrive.1"),
                Component.translatable("talk.shincolle:prologue.arrive.2"));
        Talk.open(p, hero, name(hero, p), lines,
                List.of(Talk.choice("go", "talk.shincolle:prologue.arrive.go")),
                (sp, id) -> {
                    // The answer can come later, so the run and the act are checked again before
                    // the gear and the assault.
                    Run rr = RUNS.get(sp.getUUID());
                    if (rr == null || rr.step != ARRIVE) return;
                    gear(sp, true);
                    to(sp, rr, ASSAULT, sp.level().getServer().getTickCount());
                    say(sp, rr, "assault");
                }, true, visual);
    }

    /** Hands out the prologue kit; iron armour is worn where the slot is free. */
    private static void gear(ServerPlayer p, boolean iron) {
        give(p, kit(new ItemStack(ModItems.AdmiralCannon)));
        give(p, kit(new ItemStack(Items.IRON_SWORD)));
        Item[] armor = {Items.IRON_HELMET, Items.IRON_CHESTPLATE, Items.IRON_LEGGINGS, Items.IRON_BOOTS};
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        // Armour goes into each empty slot; where a piece is already worn, the kit piece goes into
        // the inventory and the player's own armour stays on.
        for (int i = 0; iron && i < 4; i++) {
            ItemStack st = kit(new ItemStack(armor[i]));
            if (p.getItemBySlot(slots[i]).isEmpty()) p.setItemSlot(slots[i], st);
            else give(p, st);
        }
        give(p, kit(new ItemStack(Items.BREAD, 8)));
    }

    private static ItemStack kit(ItemStack st) {
        // Keeps any existing custom tag and adds the flag; isKit() and back() recognise kit items
        // by this flag.
        CompoundTag t = new CompoundTag();
        if (LegacyItems.hasTag(st)) t = LegacyItems.getTag(st).copy();
        t.putBoolean(KIT, true);
        LegacyItems.setTag(st, t);
        return st;
    }

    private static boolean isKit(ItemStack st) {
        return !st.isEmpty() && LegacyItems.hasTag(st) && LegacyItems.getTag(st).getBooleanOr(KIT, false);
    }

    private static void give(ServerPlayer p, ItemStack st) {
        // Items that do not fit are dropped at the player.
        if (!p.getInventory().add(st)) LegacyEntities.drop(p, st);
    }

    // --- Act 3: the assault on the fort ---

    private static void assault(ServerLevel level, Run r, ServerPlayer p, Entity hero, long now, long t) {
        if (hero instanceof LivingEntity he) {
            // She walks beside the player toward the fort centre.
            walkBeside(hero, p, r.o.getX() + E_X, r.o.getZ());
            // Occasional support fire at foes near the player.
            if (now - r.shotAt >= 50L) {
                // Support fire every 50 ticks, only at a foe within 20 blocks of her that is also
                // within 28 of the player, at 0.35 of its max health.
                LivingEntity f = nearest(level, r, hero, 20.0, false);
                if (f != null && f.distanceToSqr(p) < 28 * 28) {
                    r.shotAt = now;
                    bolt(level, he, f, r.faction, 0.35F);
                }
            }
        }
        // Once a second, the allies pick targets, the guards return to their posts, and the client
        // gets the new count.
        if (now % 20L == 0L) {
            squad(level, r, p);
            guard(level, r);
            StoryHelper.sync(p);
        }

        // left() also prunes dead and surrendered foes, so the count falls whether soldiers die or
        // surrender.
        if (left(level, r) == 0) {
            // Fort cleared: the trap cutscene.
            r.film = F_TRAP;
            r.filmAt = now;
            Film.on(p);
            if (hero != null) Film.look(p, hero.getX(), hero.getEyeY(), hero.getZ());
            StoryHelper.sync(p);
            return;
        }

        // A reminder every 1200 ticks, a minute, into the act; t > 0 skips the first tick.
        if (t > 0 && t % (60 * 20L) == 0L) say(p, r, "remind");
    }

    /** Counts living foes; surrendered ones are beamed away and dead ones dropped. */
    private static int left(ServerLevel level, Run r) {
        int n = 0;
        // Iterates a copy, since entries are removed; a foe not found in the level is treated as
        // gone and dropped too.
        for (UUID u : new ArrayList<>(r.foes)) {
            Entity e = level.getEntity(u);
            if (e instanceof EntitySoldierMob sm && sm.isSurrendered()) {
                OriginalsHelper.lightBeam(level, e.getX(), e.getY(), e.getZ(), false);
                e.discard();
                r.foes.remove(u);
            } else if (e instanceof LivingEntity le && le.isAlive()) {
                n++;
            } else {
                r.foes.remove(u);
            }
        }
        return n;
    }

    // --- Soldiers ---

    /** Allies without a target pick the nearest foe, or close up around the player. */
    private static void squad(ServerLevel level, Run r, ServerPlayer p) {
        for (UUID u : new ArrayList<>(r.allies)) {
            if (level.getEntity(u) instanceof EntitySoldierMob s && s.isAlive()) {
                // Only allies without a live target get orders; an ally already fighting is left
                // to it.
                if (s.getTarget() == null || !s.getTarget().isAlive()) {
                    LivingEntity f = nearest(level, r, s, 24.0, false);
                    if (f != null) {
                        s.setTarget(f);
                        s.setEntityTarget(f);
                    } else if (s.distanceToSqr(p) > 6 * 6) {
                        // Idle allies spread on a circle of radius 3 around the player at angle
                        // (index + 1) × 1.4 radians; index 0 goes to about (0.51, 2.96) from the
                        // player.
                        double a = (r.allies.indexOf(u) + 1) * 1.4;
                        Battle.walk(s, p.getX() + Math.cos(a) * 3, 7, p.getZ() + Math.sin(a) * 3);
                    }
                }
                continue;
            }
            // An ally that is missing or dead is removed from the list.
            r.allies.remove(u);
        }
    }

    /** Fort guards without a target walk back to their post once more than 12 blocks away. */
    private static void guard(ServerLevel level, Run r) {
        // Only guards with a recorded post; soldiers landed by the waves have none and keep
        // chasing.
        for (UUID u : r.foes) {
            BlockPos home = r.posts.get(u);
            if (home == null) continue;
            if (!(level.getEntity(u) instanceof EntitySoldierMob s) || !s.isAlive()) continue;
            if (s.getTarget() != null && s.getTarget().isAlive()) continue;
            if (s.distanceToSqr(Vec3.atBottomCenterOf(home)) > 12 * 12) {
                Battle.walk(s, home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
            }
        }
    }

    // --- Act 3b: the trap ---

    private static void ambush(ServerLevel level, Run r, ServerPlayer p) {
        // Resets the count, so the retreat checks consider only soldiers landed from here on.
        r.spawned = 0;
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RAID_HORN.value(),
                SoundSource.HOSTILE, 64, 0.8F);
        // Five level-5 soldiers on the east shore of island E, at x 85..86.
        ashore(level, r, p, new double[][]{{85, -8}, {86, -4}, {86, 0}, {86, 4}, {85, 8}}, 5);
    }

    private static void trap(ServerLevel level, Run r, ServerPlayer p, long now) {
        // Lands the ambush itself when the cutscene did not, as when advance() skips straight from
        // ASSAULT.
        if (r.spawned == 0) ambush(level, r, p);
        to(p, r, TRAP, now);
        // Wave 1 starts now; from the next tick, step() runs the TRAP act.
        r.wave = 1;
        r.waveAt = now;
    }

    /** Lands enemy soldiers at the given offsets, each targeting the player. */
    private static void ashore(ServerLevel level, Run r, ServerPlayer p, double[][] spots, int lv) {
        // Soldiers that fail to spawn are skipped and not counted.
        for (double[] q : spots) {
            EntitySoldierMob f = soldier(level, r, r.enemy, q[0] + 0.5, q[1] + 0.5, 90F, lv, false);
            if (f == null) continue;
            r.foes.add(f.getUUID());
            level.sendParticles(ParticleTypes.SPLASH, f.getX(), f.getY() + 0.5, f.getZ(), 30, .5, .5, .5, .2);
            f.setTarget(p);
            f.setEntityTarget(p);
            r.spawned++;
        }
    }

    private static void trap(ServerLevel level, Run r, ServerPlayer p, Entity hero, long now, long t) {
        // The heroine keeps close to the player inside the fort.
        if (hero instanceof LivingEntity he) {
            // Her spot follows the player 2 blocks east and south, clamped to within 6 blocks of
            // the fort centre on x and 5 on z, which keeps her inside the walls.
            walk(hero, Math.max(r.o.getX() + E_X - 6, Math.min(p.getX() + 2.0, r.o.getX() + E_X + 6)),
                    r.o.getZ() + Mth.clamp(p.getZ() - r.o.getZ() + 2.0, -5, 5), 0.20, null);
            if (now - r.shotAt >= 30L) {
                LivingEntity f = nearest(level, r, hero, 24.0, false);
                if (f != null) {
                    r.shotAt = now;
                    bolt(level, he, f, r.faction, 0.6F);
                }
            }
        }

        // Second wave after ten seconds, with a siege machine.
        if (r.wave == 1 && now - r.waveAt >= 200L) {
            r.wave = 2;
            r.waveAt = now;
            // Four level-6 soldiers at x 84..85, plus a machine starting at x 84.5 and heading for
            // the fort centre.
            ashore(level, r, p, new double[][]{{84, -8}, {85, -3}, {85, 3}, {84, 8}}, 6);
            EntityBoss b = Invasion.machine(level, r.enemy,
                    BlockPos.containing(r.o.getX() + 84.5, 7, r.o.getZ() + 0.5),
                    BlockPos.containing(r.o.getX() + E_X, 7, r.o.getZ()));
            if (b != null) {
                mark(b, r);
                r.bosses.add(b.getUUID());
                level.sendParticles(ParticleTypes.SPLASH, b.getX(), b.getY() + 1, b.getZ(), 80, 2, 1, 2, .3);
            }
            level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.RAID_HORN.value(),
                    SoundSource.HOSTILE, 64, 0.6F);
        }

        if (now % 20L == 0L) {
            squad(level, r, p);
            StoryHelper.sync(p);
        }

        // Retreat once enough of the second wave has fallen, or on a timeout.
        int fallen = r.spawned - left(level, r);
        // Retreat once 4 have fallen and 100 ticks have passed since wave 2, or 500 ticks after
        // wave 2 in any case, or 900 ticks into the act; for example, 6 fallen 80 ticks after wave
        // 2 still waits 20 more ticks.
        if ((r.wave == 2 && (fallen >= 4 && now - r.waveAt >= 100L || now - r.waveAt >= 500L))
                || t >= 900L) {
            run(p, r, hero, now);
        }
    }

    private static void run(ServerPlayer p, Run r, Entity hero, long now) {
        // Switches to RUN and tells the player, by notice and by chat, to fall back.
        to(p, r, RUN, now);
        Notice.send(p, name(hero, p), Component.translatable("talk.shincolle:prologue.run"), hero, 16765514);
        say(p, r, "run");
    }

    // --- Act 4: the retreat ---

    private static void run(ServerLevel level, Run r, ServerPlayer p, Entity hero, long now, long t) {
        if (hero instanceof LivingEntity he) {
            // She holds a spot 9 blocks west of the fort centre, just outside its open west face.
            walk(hero, r.o.getX() + E_X - 9, r.o.getZ() + 1, 0.20, null);
            if (now - r.shotAt >= 30L) {
                LivingEntity f = nearest(level, r, hero, 24.0, false);
                if (f != null) {
                    r.shotAt = now;
                    bolt(level, he, f, r.faction, 0.6F);
                }
            }
        }
        if (now % 20L == 0L) squad(level, r, p);

        // Shells landing 5 to 10 blocks around the player, without breaking blocks.
        if (t % 30L == 15L) {
            // Random angle and a distance of 5 to 10; an effect only, with no block damage.
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            double d = 5 + level.getRandom().nextDouble() * 5;
            blast(level, r, BlockPos.containing(p.getX() + Math.cos(a) * d, 7, p.getZ() + Math.sin(a) * d), 0, false);
        }

        double x = p.getX() - r.o.getX();
        double z = p.getZ() - r.o.getZ();
        // The gate zone is x 36..48 on the causeway, within 4 blocks of its centre line; reaching
        // it, or 400 ticks (20 s) passing, knocks the player down.
        boolean byGate = x >= 36.0 && x <= 48.0 && Math.abs(z) <= 4;
        if (byGate || t >= 400L) down(level, r, p, now);
    }

    private static void down(ServerLevel level, Run r, ServerPlayer p, long now) {
        // Reached from run(), spared() and advance(); the guard makes the knockdown happen once.
        if (r.step == DOWN) return;
        to(p, r, DOWN, now);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.getX() + 1.5, p.getY() + 0.5, p.getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4, 0.6F);
        // Off any vehicle first, so the cutscene starts on foot.
        p.stopRiding();
        // Down to at most one heart.
        p.setHealth(Math.min(p.getHealth(), 2F));
        r.film = F_DOWN;
        r.filmAt = now;
        Film.on(p);
        Film.line(p, heroName(level, r, p), Component.translatable("talk.shincolle:prologue.down"), 45);
        Film.eyes(p, false, 95, true);
    }

    // --- Act 5: the capsule ---

    private static void capsule(ServerLevel level, Run r, ServerPlayer p, Entity hero) {
        // The player wakes in the capsule; the battlefield is emptied.
        p.stopRiding();
        // Placed at y 7.4 in the capsule at the hut's centre, facing south (yaw 0), toward the
        // door.
        p.teleportTo(level, r.o.getX() + CAP_X + 0.5, 7.4, r.o.getZ() + CAP_Z + 0.5, Set.of(), 0F, 0F, true);
        // Everything from the battle goes and the posts are forgotten; the escape lands new foes.
        for (UUID u : r.foes) discard(level, u);
        for (UUID u : r.allies) discard(level, u);
        for (UUID u : r.bosses) discard(level, u);
        r.foes.clear();
        r.allies.clear();
        r.bosses.clear();
        r.posts.clear();
        Film.moved(p);

        // The heroine stands 3.5 blocks south of the capsule, facing north (yaw 180), and the
        // guide stands beside the case.
        if (hero != null) hero.snapTo(r.o.getX() + CAP_X + 0.5, 7, r.o.getZ() + CAP_Z + 3.5, 180F, 0F);
        Entity m = r.mate == null ? null : level.getEntity(r.mate);
        if (m != null) m.teleportTo(r.o.getX() + CAP_X - 1.0, 7, r.o.getZ() + CAP_Z + 2.5);

        // The camp is shelled.
        for (int[] q : new int[][]{{6, 10}, {-8, 10}, {14, 8}, {18, 12}, {-8, -12}}) {
            // Tent sites (6,10), (-8,10) and (14,8), plus two other spots, each take a wrecking
            // blast of radius 3.2 at y 8.
            blast(level, r, BlockPos.containing(r.o.getX() + q[0], 8, r.o.getZ() + q[1]), 3.2, true);
        }
    }

    private static void wake(ServerLevel level, Run r, ServerPlayer p, long now) {
        to(p, r, WAKE, now);
        // Health is raised to at least 60%: 12 of 20 for a player with 20 max health.
        p.setHealth(Math.max(p.getHealth(), p.getMaxHealth() * 0.6F));
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_ACTIVATE,
                SoundSource.PLAYERS, 1.0F, 1.4F);
    }

    private static void awake(ServerPlayer p, Run r, Entity hero, boolean again) {
        // The first talk offers "you" and "go"; "you" reopens it with the single line wake.3 and
        // only "go", so answering reaches the escape in at most two answers.
        List<Talk.Choice> choices = again ? List.of(Talk.choice("go", "talk.shincolle:prologue.wake.go"))
                : List.of(Talk.choice("you", "talk.shincolle:prologue.wake.you"),
                Talk.choice("go", "talk.shincolle:prologue.wake.go"));
        List<Component> lines = again ? List.of(Component.translatable("talk.shincolle:prologue.wake.3"))
                : lines("talk.shincolle:prologue.wake", 3, hero, p);
        Talk.open(p, hero, name(hero, p), lines, choices,
                (sp, id) -> {
                    Run rr = RUNS.get(sp.getUUID());
                    // Checked again, because the answer may arrive after the act has moved on,
                    // e.g. through advance().
                    if (rr == null || rr.step != WAKE) return;
                    if ("you".equals(id)) awake(sp, rr, sp.level().getEntity(
                            rr.heroine == null ? new UUID(0, 0) : rr.heroine), true);
                    else escape(sp.level(), rr, sp, sp.level().getServer().getTickCount());
                }, true, null);
    }

    // --- Act 6: the escape ---

    private static void escape(ServerLevel level, Run r, ServerPlayer p, long now) {
        to(p, r, ESCAPE, now);

        // Break the capsule's glass open.
        for (int y = 7; y <= 9; y++) level.setBlock(at(r, CAP_X, y, CAP_Z + 1), Blocks.AIR.defaultBlockState(), 3);
        // The case's cap block goes too; with the south glass gone, the player can walk out.
        level.setBlock(at(r, CAP_X, 10, CAP_Z), Blocks.AIR.defaultBlockState(), 3);
        level.playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.GLASS_BREAK, SoundSource.BLOCKS, 1, 1);

        p.setHealth(p.getMaxHealth());
        // The effects last 3000 ticks, 150 seconds; resistance is amplifier 1, level II.
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 3000, 1, false, false));
        p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 3000, 0, false, false));
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, 3000, 0, false, false));

        // The plane out comes in to the pad while the enemy lands on island A.
        Vec3 pad = v(r, PAD_X + 0.5, 7, PAD_Z + 0.5);
        // The outbound plane starts 70 blocks west of the pad and 34 up; the escape ends only when
        // this plane waits at the pad.
        Vec3 from = pad.add(-70, 34, 0);
        EntityTransportPlane plane = new EntityTransportPlane(level);
        plane.setup(p.getUUID(), r.faction, from, pad);
        plane.scene(2);
        if (level.addFreshEntity(plane)) {
            Transport.pilot(level, plane, r.faction, from);
            r.plane = plane.getUUID();
        }
        // Six level-6 soldiers: four on island A's east end by the causeway and two in the camp.
        ashore(level, r, p, new double[][]{{22, -2}, {23, 2}, {21, 0}, {24, -1}, {-6, 9}, {-10, -5}}, 6);
        for (int[] q : new int[][]{{6, 16}, {-2, -17}}) {
            // Two machines, from the south shore (6,16) and the north shore (-2,-17), both heading
            // for a point on the road 4 blocks east of the capsule.
            EntityBoss b = Invasion.machine(level, r.enemy,
                    BlockPos.containing(r.o.getX() + q[0] + 0.5, 7, r.o.getZ() + q[1] + 0.5),
                    BlockPos.containing(r.o.getX() + CAP_X + 4, 7, r.o.getZ()));
            if (b != null) {
                mark(b, r);
                r.bosses.add(b.getUUID());
            }
        }
        say(p, r, "escape");
        StoryHelper.sync(p);
    }

    private static void escape(ServerLevel level, Run r, ServerPlayer p, Entity hero, long now, long t) {
        if (hero instanceof LivingEntity he) {
            // The hut counts as within 4.5 blocks of the capsule on both axes; its walls stand at
            // ±4.
            double ix = p.getX() - r.o.getX() - CAP_X;
            double iz = p.getZ() - r.o.getZ() - CAP_Z;
            if (Math.abs(ix) > 4.5 || Math.abs(iz) > 4.5) {
                walkBeside(hero, p, r.o.getX() + PAD_X, r.o.getZ() + PAD_Z);
            } else {
                // While the player is still in the hut, she waits by its door.
                walk(hero, r.o.getX() + CAP_X + 0.5, r.o.getZ() + CAP_Z + 6.5, 0.20, p);
            }
            if (now - r.shotAt >= 25L) {
                // Here reach is measured from the player: foes within 16 blocks of the player,
                // every 25 ticks, at 1.2 of max health.
                LivingEntity f = nearest(level, r, p, 16.0, false);
                if (f != null) {
                    r.shotAt = now;
                    bolt(level, he, f, r.faction, 1.2F);
                }
            }
        }
        if (now - r.blastAt >= 20L) {
            r.blastAt = now;
            blast(level, r, spotAround(level, r, p, 6, 18), 2.5, true);
        }
        // Once a second, left() prunes surrendered and dead foes.
        if (now % 20L == 0L) left(level, r);

        Entity pl = r.plane == null ? null : level.getEntity(r.plane);
        // FAREWELL starts when the plane is waiting and the player is within 8 blocks of the pad
        // centre.
        if (pl instanceof EntityTransportPlane plane && plane.stage() == EntityTransportPlane.WAIT
                && Math.hypot(p.getX() - r.o.getX() - PAD_X - 0.5, p.getZ() - r.o.getZ() - PAD_Z - 0.5) < 8) {
            to(p, r, FAREWELL, now);
            // Foes within 16 blocks of the player are shot down.
            if (hero instanceof LivingEntity he) {
                for (UUID u : new ArrayList<>(r.foes)) {
                    if (level.getEntity(u) instanceof LivingEntity f && f.isAlive() && f.distanceToSqr(p) < 16.0 * 16.0) {
                        // Share 5 deals five times the target's max health.
                        bolt(level, he, f, r.faction, 5F);
                    }
                }
                // She then stands 2.5 blocks east of the player, facing west.
                hero.snapTo(p.getX() + 2.5, 7, p.getZ() + 0.5, 90F, 0F);
            }
        }
    }

    private static void farewell(ServerPlayer p, Run r, Entity hero) {
        Component who = hero instanceof PlayableShipEntity s ? OriginalsHelper.shipName(s.getShipClass()) : name(hero, p);
        List<Component> lines = List.of(
                Component.translatable("talk.shincolle:prologue.farewell.0"),
                Component.translatable("talk.shincolle:prologue.farewell.1", who),
                Component.translatable("talk.shincolle:prologue.farewell.2"));
        // Both answers lead to board(), and the choice is not stored.
        Talk.open(p, hero, name(hero, p), lines,
                List.of(Talk.choice("back", "talk.shincolle:prologue.farewell.back"),
                        Talk.choice("promise", "talk.shincolle:prologue.farewell.promise")),
                (sp, id) -> board(sp), true, null);
    }

    private static void board(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        // Only from FAREWELL, so a repeated or late answer does nothing.
        if (r == null || r.step != FAREWELL) return;
        ServerLevel level = p.level();
        long now = level.getServer().getTickCount();
        Entity pl = r.plane == null ? null : level.getEntity(r.plane);
        if (!(pl instanceof EntityTransportPlane plane)) {
            // No plane to board: go home directly.
            back(p, false);
            return;
        }
        Film.on(p);
        // The camera looks at x 6, y 9 on island A while the player boards.
        Film.look(p, r.o.getX() + 6, 9, r.o.getZ());
        p.startRiding(plane, true, true);
        to(p, r, FLIGHT, now);

        // F_OUT has no timeline in film(), so step() keeps running FLIGHT under it until flown()
        // is called.
        r.film = F_OUT;
        r.filmAt = now;
        Film.line(p, heroName(level, r, p), Component.translatable("talk.shincolle:prologue.go"), 70);
    }

    /** The outbound plane has flown off; the next tick sends the player home. */
    public static void flown(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        if (r == null) return;
        // Dismounts now; the flag makes tick() send the player home on the next tick.
        p.stopRiding();
        r.flown = true;
    }

    /** Ends the prologue at once, wherever it is. */
    public static void finishNow(ServerPlayer p) {
        StoryData.Story s = story(p);
        // Already on the way home: just put the player down there.
        if (s.proStep == LANDING && !RUNS.containsKey(p.getUUID())) {
            Home.Plot plot = Home.plot(p);
            ServerLevel ow = p.level().getServer().overworld();
            // A plot still PLANNED is itself the destination; a built one uses its pad.
            if (plot != null) put(p, ow, plot.stage == Home.PLANNED ? new BlockPos(plot.x, plot.y, plot.z) : pad(ow, plot));
            landed(p);
            return;
        }
        // Every other case, including a live run or a stale proStep without one, goes through
        // back().
        back(p, false);
    }

    private static void back(ServerPlayer p, boolean byPlane) {
        MinecraftServer server = p.level().getServer();
        StoryData.Story s = story(p);
        // The run is removed first, so tick() stops driving it; cleanup() then empties the area
        // and releases the chunks.
        Run r = RUNS.remove(p.getUUID());
        ServerLevel level = world(server);
        List<ItemStack> dropped = r == null || level == null ? List.of() : cleanup(level, r, p);
        // Without a run in memory, the chunks are released from the stored slot, as after a
        // restart.
        if (r == null && level != null && s.proSlot >= 0) forced(level, origin(s.proSlot), false);
        s.proSlot = -1;
        ServerLevel ow = server.overworld();

        // Take back the kit; return the player's own dropped items.
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Kit items come out of every inventory slot and off the cursor before the player's
            // own drops are returned, so no kit piece is handed back.
            if (isKit(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
        }
        if (isKit(p.containerMenu.getCarried())) p.containerMenu.setCarried(ItemStack.EMPTY);
        for (ItemStack st : dropped) give(p, st);

        // Restores the mode saved by enter(); -1 marks none saved.
        if (s.proMode >= 0) p.setGameMode(GameType.byId(s.proMode));
        s.proMode = -1;

        p.removeAllEffects();
        p.setHealth(p.getMaxHealth());
        p.getFoodData().setFoodLevel(20);
        p.getFoodData().setSaturation(5F);
        // home() runs after the kit is taken back, so slots the kit emptied can take leather.
        home(p, s);

        // guided makes wants() false from now on, so the prologue is not offered again; replay()
        // does not check it.
        s.guided = true;

        int faction = FactionHelper.faction(p);
        if (faction == FactionHelper.NONE) {
            Film.off(p);
            s.proStep = 0;
            s.proDone = true;
            if (p.level() != ow) put(p, ow, LegacyWorld.spawnPos(ow));
            StoryHelper.markDirty(p);
            return;
        }

        // Plans the home plot near where the player was before the run; a stored 0 counts as no
        // position and falls back to spawn.
        BlockPos from = s.proBack != 0 ? BlockPos.of(s.proBack) : LegacyWorld.spawnPos(ow);
        Home.Plot plot = Home.planFor(p, from, faction);
        Home.order(p, Component.translatable("story.shincolle.giver.hq." + faction), faction);

        // Flies home only when the run ended by plane and a plane spawned; the story then waits in
        // LANDING until landed() runs.
        if (byPlane && arrive(p, ow, plot, from, faction)) {
            s.proStep = LANDING;
            StoryHelper.markDirty(p);
            StoryHelper.sync(p);
            // Card after 25 ticks, pilot line after 110.
            Film.cardLater(p, 25, Component.translatable("gui.shincolle:prologue.later"));
            Film.lineLater(p, 110, pilotName(p.getVehicle()), Component.translatable("talk.shincolle:prologue.home.0"), 80);
            return;
        }

        Film.off(p);
        put(p, ow, plot.stage == Home.PLANNED ? new BlockPos(plot.x, plot.y, plot.z) : pad(ow, plot));
        landed(p);
    }

    /** The cannon once, with its recipe, and a set of leather armour. */
    private static void home(ServerPlayer p, StoryData.Story s) {
        // The cannon and its recipe come once per story, guarded by s.cannon; leather armour comes
        // on every return, worn where a slot is empty.
        if (!s.cannon) {
            s.cannon = true;
            give(p, new ItemStack(ModItems.AdmiralCannon));
            p.awardRecipesByKey(List.of(ResourceKey.create(Registries.RECIPE,
                    Identifier.fromNamespaceAndPath("shincolle", "admiral_cannon"))));
        }
        Item[] armor = {Items.LEATHER_HELMET, Items.LEATHER_CHESTPLATE, Items.LEATHER_LEGGINGS, Items.LEATHER_BOOTS};
        EquipmentSlot[] slots = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
        for (int i = 0; i < 4; i++) {
            if (p.getItemBySlot(slots[i]).isEmpty()) p.setItemSlot(slots[i], new ItemStack(armor[i]));
            else give(p, new ItemStack(armor[i]));
        }
    }

    /**
     * Flies the player in to the home plot from the direction they left from. False when the
     * plane could not be spawned.
     */
    private static boolean arrive(ServerPlayer p, ServerLevel ow, Home.Plot plot, BlockPos from, int faction) {
        Vec3 land = new Vec3(plot.x + 0.5, plot.y, plot.z + 0.5);
        // The approach comes from the side of the plot facing the departure point; closer than 2
        // blocks (length squared under 4), it comes from +x.
        Vec3 dir = new Vec3(from.getX() - plot.x, 0, from.getZ() - plot.z);
        dir = dir.lengthSqr() < 4 ? new Vec3(1, 0, 0) : dir.normalize();
        // The start is 42 blocks out along that side and 32 blocks up.
        Vec3 start = land.add(dir.scale(42)).add(0, 32, 0);
        // The yaw faces back toward the plot: dir (1, 0, 0) gives 90, which looks toward -x.
        float yaw = (float) Math.toDegrees(Math.atan2(dir.x, -dir.z));
        p.teleportTo(ow, start.x, start.y + 1.2, start.z, Set.of(), yaw, 10F, true);

        EntityTransportPlane plane = new EntityTransportPlane(ow);
        plane.setup(p.getUUID(), faction, start, land);
        plane.scene(3);
        // On failure the player is left at the start, and back() then puts them on the ground.
        if (!ow.addFreshEntity(plane)) return false;
        Transport.pilot(ow, plane, faction, start);
        p.startRiding(plane, true, true);
        plane.cruiseNow();
        plane.holdCruise(90);
        // Slow falling for 1200 ticks, so a rider dropped in mid-air lands softly.
        p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 20 * 60, 0, false, false));
        return true;
    }

    /**
     * Whether the plane may come down. For an unbuilt plot it waits until the plot's centre and
     * corners are entity-ticking (or, after 400 ticks, just the centre), then lands on the pad.
     */
    public static boolean landing(ServerLevel level, ServerPlayer p, EntityTransportPlane plane, int waited) {
        Home.Plot plot = p == null ? null : Home.plot(p);
        // With no plot, or a plot in another dimension, the plane lands once its current target is
        // entity-ticking.
        if (plot == null || !level.dimension().identifier().toString().equals(plot.dim)) {
            return level.isPositionEntityTicking(BlockPos.containing(plane.target()));
        }
        BlockPos c = new BlockPos(plot.x, plot.y, plot.z);
        if (plot.stage == Home.PLANNED) {
            // Checks the centre and the corners 21 blocks out diagonally; all five must be
            // entity-ticking before Home.ready() is called.
            int n = 21;
            boolean ready = level.isPositionEntityTicking(c);
            for (int[] k : new int[][]{{n, n}, {-n, n}, {n, -n}, {-n, -n}}) {
                ready &= level.isPositionEntityTicking(c.offset(k[0], 0, k[1]));
            }
            // Not ready: after 400 waited ticks the centre alone suffices, and true is returned
            // without a retarget.
            if (!ready) return waited >= 400 && level.isPositionEntityTicking(c);
            Home.ready(p);
        }
        // Built plots are retargeted to the pad as well.
        plane.retarget(Vec3.atBottomCenterOf(pad(level, plot)));
        return true;
    }

    /** The plot's landing pad, on the ground surface. */
    private static BlockPos pad(ServerLevel level, Home.Plot plot) {
        // The pad spot is the frame's offset (0, 0, 11), raised to the top motion-blocking,
        // non-leaf block.
        BlockPos q = Home.frame(level, plot).at(0, 0, 11);
        return new BlockPos(q.getX(), level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, q.getX(), q.getZ()), q.getZ());
    }

    private static void put(ServerPlayer p, ServerLevel ow, BlockPos at) {
        // Loads the chunk first, so the heightmap reads real terrain.
        ow.getChunk(at.getX() >> 4, at.getZ() >> 4);
        int y = ow.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ());
        p.stopRiding();
        p.teleportTo(ow, at.getX() + 0.5, y, at.getZ() + 0.5, Set.of(), p.getYRot(), 0F, true);
    }

    /** Marks the prologue done once the player is home. */
    public static void landed(ServerPlayer p) {
        StoryData.Story s = story(p);
        // Returns early when already done, so a second call gives no second mate or message.
        if (s.proStep == NONE && s.proDone) return;
        s.proStep = NONE;
        s.proDone = true;
        // The game time of landing starts the QUIET window.
        s.proLanded = p.level().getServer().overworld().getGameTime();

        Film.off(p);
        StoryHelper.giveMate(p);
        StoryHelper.markDirty(p);
        StoryHelper.sync(p);
        p.sendSystemMessage(Component.translatable("chat.shincolle:prologue.home").withStyle(ChatFormatting.GOLD));
    }

    // --- Cleanup ---

    /**
     * Discards every non-player entity of the run's area and releases its chunks. Returns copies
     * of the items the player dropped there, kit excluded.
     */
    private static List<ItemStack> cleanup(ServerLevel level, Run r, ServerPlayer p) {
        List<ItemStack> mine = new ArrayList<>();
        // Copies the items this player owns before each entity is discarded; with p null, as when
        // the player left, nothing is returned.
        for (Entity e : level.getEntities((Entity) null, box(r), x -> !(x instanceof Player))) {
            if (p != null && e instanceof ItemEntity it && !isKit(it.getItem()) && it.getOwner() == p) {
                mine.add(it.getItem().copy());
            }
            e.discard();
        }
        forced(level, r.o, false);
        return mine;
    }

    private static void discard(ServerLevel level, UUID u) {
        Entity e = u == null ? null : level.getEntity(u);
        if (e != null) e.discard();
    }

    // --- Simple movement ---

    private static void follow(ServerLevel level, Run r, ServerPlayer p) {
        Entity m = r.mate == null ? null : level.getEntity(r.mate);
        // No following while the player rides, or while the player is down in the dark.
        if (m == null || p.getVehicle() != null || r.step == DOWN) return;

        // Behind the player's shoulder.
        Vec3 back = Vec3.directionFromRotation(0, p.getYRot() + 150).multiply(1, 0, 1).normalize().scale(1.8);
        double tx = p.getX() + back.x;
        double tz = p.getZ() + back.z;
        // Beside the capsule while the player wakes.
        if (r.step == WAKE) {
            tx = r.o.getX() + CAP_X - 1.0;
            tz = r.o.getZ() + CAP_Z + 2.5;
        }
        // Beyond 14 blocks the guide jumps; nearer, speed grows with squared distance: 3 blocks
        // gives 0.12 + 0.09 = 0.21, capped at 0.32.
        if (m.distanceToSqr(tx, 7, tz) > 14 * 14) {
            m.teleportTo(tx, 7, tz);
        } else {
            walk(m, tx, tz, Math.min(0.32, 0.12 + m.distanceToSqr(tx, 7, tz) * 0.01), p);
        }
    }

    /**
     * Moves an entity at most {@code speed} blocks toward the target at y 7, turning toward the
     * way it goes, or toward {@code lookAt} when standing. True once within 0.6 blocks.
     */
    private static boolean walk(Entity e, double tx, double tz, double speed, Entity lookAt) {
        // Example: from (0, 0) toward (3, 4) at speed 0.18, d is 5, and the entity moves to
        // (0.108, 0.144).
        double dx = tx - e.getX();
        double dz = tz - e.getZ();
        double d = Math.hypot(dx, dz);
        // Within 0.3 blocks it stays put, and it never overshoots, since a step is at most d.
        double step = d < 0.3 ? 0 : Math.min(d, speed);

        double nx = e.getX() + (step > 0 ? dx / d * step : 0);
        double nz = e.getZ() + (step > 0 ? dz / d * step : 0);

        double lx = step > 0 ? dx : lookAt != null ? lookAt.getX() - e.getX() : 0;
        double lz = step > 0 ? dz : lookAt != null ? lookAt.getZ() - e.getZ() : 0;
        // Yaw turns at most 20 degrees per call toward the motion, or toward lookAt when standing;
        // the -90 converts atan2's angle to the game's yaw.
        float yaw = lx == 0 && lz == 0 ? e.getYRot()
                : Mth.approachDegrees(e.getYRot(),
                (float) (Math.atan2(lz, lx) * 180 / Math.PI) - 90, 20);

        e.snapTo(nx, 7, nz, yaw, 0F);
        if (e instanceof LivingEntity le) {
            le.setYHeadRot(yaw);
            le.setYBodyRot(yaw);
        }
        // Velocity is cleared so physics adds nothing between snaps.
        e.setDeltaMovement(Vec3.ZERO);
        // The result measures the distance before this move.
        return d < 0.6;
    }

    /**
     * Keeps the heroine a little ahead of the player and to one side, on the way to the goal;
     * teleports her when more than 30 blocks off.
     */
    private static void walkBeside(Entity hero, ServerPlayer p, double gx, double gz) {
        double dx = gx - p.getX();
        double dz = gz - p.getZ();
        // len is at least 1, so the division holds even with the player standing on the goal.
        double len = Math.max(1, Math.hypot(dx, dz));
        double fx = dx / len;
        double fz = dz / len;
        double ahead = Math.min(3.0, len);
        // 2.2 blocks to the right of the heading: with the goal 10 blocks east, the target is 3
        // east and 2.2 south of the player.
        double tx = p.getX() + fx * ahead - fz * 2.2;
        double tz = p.getZ() + fz * ahead + fx * 2.2;

        double far = hero.distanceToSqr(tx, 7, tz);
        if (far > 30 * 30) {
            hero.teleportTo(tx, 7, tz);
        } else {
            // Faster beyond 8 blocks (0.42 against 0.24); within 4 blocks of the goal, a standing
            // heroine looks at the player.
            walk(hero, tx, tz, far > 8 * 8 ? 0.42 : 0.24, len < 4 ? p : null);
        }
    }

    /** The nearest living, not surrendered foe within reach, optionally counting the machines. */
    private static LivingEntity nearest(ServerLevel level, Run r, Entity from, double reach, boolean bosses) {
        LivingEntity best = null;
        // Starts from reach squared, so only foes strictly inside reach qualify.
        double bd = reach * reach;
        List<UUID> l = new ArrayList<>(r.foes);
        if (bosses) l.addAll(r.bosses);
        for (UUID u : l) {
            if (!(level.getEntity(u) instanceof LivingEntity e) || !e.isAlive()) continue;
            if (e instanceof EntitySoldierMob sm && sm.isSurrendered()) continue;
            double d = e.distanceToSqr(from);
            if (d < bd) {
                bd = d;
                best = e;
            }
        }
        return best;
    }

    /**
     * A particle beam from one entity to another, hurting the target by a share of its max
     * health, at least 4.
     */
    private static void bolt(ServerLevel level, LivingEntity from, LivingEntity to, int faction, float share) {
        // Runs from three quarters up the shooter to the middle of the target, one particle every
        // 0.6 blocks: soul fire for the abyssal faction, sparks otherwise.
        Vec3 a = from.position().add(0, from.getBbHeight() * 0.75, 0);
        Vec3 b = to.position().add(0, to.getBbHeight() * 0.5, 0);
        Vec3 d = b.subtract(a);
        double len = d.length();
        d = d.normalize();

        for (double k = 0.6; k < len; k += 0.6) {
            Vec3 q = a.add(d.scale(k));
            level.sendParticles(faction == FactionHelper.ABYSSAL ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.ELECTRIC_SPARK,
                    q.x, q.y, q.z, 1, 0.03, 0.03, 0.03, 0);
        }
        level.sendParticles(ParticleTypes.EXPLOSION, b.x, b.y, b.z, 1, 0, 0, 0, 0);
        level.playSound(null, from.getX(), from.getY(), from.getZ(), SoundEvents.FIREWORK_ROCKET_BLAST,
                SoundSource.NEUTRAL, 1.4F, 0.6F);
        from.swing(InteractionHand.MAIN_HAND, SwingAnimation.DEFAULT, false);

        // Clearing the hurt cooldown lets a bolt land on a target that was just hit.
        to.setInvulnerableTime(0);
        // Damage is the share of max health with a floor of 4: 20 max health at 0.35 gives 7, and
        // at 0.1 gives 4.
        to.hurtServer(level, level.damageSources().mobAttack(from), Math.max(4F, to.getMaxHealth() * share));
    }

    // --- Shelling ---

    /**
     * A random spot at a distance between {@code min} and {@code max} from {@code near}, kept on
     * island A and off the landing pad.
     */
    private static BlockPos spotAround(ServerLevel level, Run r, Entity near, double min, double max) {
        // Up to 12 tries; a spot must lie within x ±24 and z ±15 of the origin, outside |x + 22| <
        // 9, |z| < 8 around the pad.
        for (int k = 0; k < 12; k++) {
            double a = level.getRandom().nextDouble() * Math.PI * 2;
            double d = min + level.getRandom().nextDouble() * (max - min);
            double x = near.getX() + Math.cos(a) * d - r.o.getX();
            double z = near.getZ() + Math.sin(a) * d - r.o.getZ();
            if (x < -24.0 || x > 24.0 || Math.abs(z) > A_RZ - 3) continue;
            if (Math.abs(x - PAD_X) < 9 && Math.abs(z - PAD_Z) < 8) continue; // not the landing pad
            return BlockPos.containing(r.o.getX() + x, 7, r.o.getZ() + z);
        }
        // The fallback is (14, 10), a tent site that capsule() also shells.
        return BlockPos.containing(r.o.getX() + 14, 7, r.o.getZ() + 10);
    }

    /** An explosion effect; with {@code wreck}, also breaks blocks in a radius and leaves a fire. */
    private static void blast(ServerLevel level, Run r, BlockPos c, double rad, boolean wreck) {
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, c.getX() + .5, c.getY() + .5, c.getZ() + .5, 1, 0, 0, 0, 0);
        level.playSound(null, c.getX(), c.getY(), c.getZ(), SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.HOSTILE, 4F, 0.7F + level.getRandom().nextFloat() * 0.3F);
        if (!wreck) return;

        // k rounds the radius up, and the box spans k around, from one below to k + 4 above; for
        // radius 2.5, k is 3.
        int k = (int) Math.ceil(rad);
        for (BlockPos q : BlockPos.betweenClosed(c.offset(-k, -1, -k), c.offset(k, k + 4, k))) {
            // Nothing below y 6 is touched; a block is hit when its squared distance is within
            // rad² plus a random 0..2, giving a ragged edge of 6.25 to 8.25 for radius 2.5.
            if (q.getY() < 6 || q.distSqr(c) > rad * rad + level.getRandom().nextInt(3)) continue;
            BlockState st = level.getBlockState(q);
            if (q.getY() == 6) {
                // The ground layer is scorched, not removed.
                if (st.is(Blocks.GRASS_BLOCK) || st.is(Blocks.DIRT_PATH)) {
                    level.setBlock(q, Blocks.COARSE_DIRT.defaultBlockState(), 2);
                }
            } else if (!st.isAir() && !st.is(ModBlocks.BlockHealingCapsule)) {
                level.setBlock(q, Blocks.AIR.defaultBlockState(), 3);
            }
        }
        r.fires.add(c.immutable());
        // The oldest fire is dropped once there are more than 30.
        if (r.fires.size() > 30) r.fires.remove(0);
    }

    private static void burn(ServerLevel level, Run r) {
        if (r.fires.isEmpty()) return;
        // Three random fires per call; step() calls this every 8 ticks.
        for (int i = 0; i < 3; i++) {
            BlockPos f = r.fires.get(level.getRandom().nextInt(r.fires.size()));
            level.sendParticles(ParticleTypes.LARGE_SMOKE, f.getX() + .5, f.getY() + .3, f.getZ() + .5,
                    2, .6, .3, .6, 0.02);
            level.sendParticles(ParticleTypes.FLAME, f.getX() + .5, f.getY() + .1, f.getZ() + .5,
                    3, .7, .2, .7, 0.01);
        }
    }

    // --- Speech ---

    private static Component name(Entity e, ServerPlayer p) {
        // Without the entity, a generic fleet name is used.
        return e != null ? e.getDisplayName() : Component.translatable("talk.shincolle:training.fleet");
    }

    private static List<Component> lines(String key, int n, Entity hero, ServerPlayer p) {
        List<Component> out = new ArrayList<>();
        // Keys key.0 to key.(n-1), each given the player's name; for wake with n 3, that is
        // wake.0..wake.2.
        for (int i = 0; i < n; i++) out.add(Component.translatable(key + "." + i, p.getDisplayName()));
        return out;
    }

    private static void say(ServerPlayer p, Run r, String what) {
        Entity hero = r.heroine == null ? null : p.level().getEntity(r.heroine);
        // Recording the time lets spared() hold back the next "hurt" line.
        r.saidAt = p.level().getServer().getTickCount();
        p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say",
                name(hero, p), Component.translatable("talk.shincolle:prologue." + what)).withStyle(ChatFormatting.AQUA));
    }

    /**
     * Keeps a player in a run alive. During the trap and the retreat a lethal hit knocks them
     * down instead; otherwise they are healed to half.
     */
    private static boolean spared(ServerPlayer p, DamageSource src) {
        Run r = RUNS.get(p.getUUID());
        // No run, /kill, or the void: the death goes ahead.
        if (r == null || src.is(DamageTypes.GENERIC_KILL) || src.is(DamageTypes.FELL_OUT_OF_WORLD)) return false;
        long now = p.level().getServer().getTickCount();

        // During TRAP or RUN, the lethal hit leads into the knockdown at 2 health.
        if (r.step == TRAP || r.step == RUN) {
            p.setHealth(2);
            down(p.level(), r, p, now);
            return true;
        }

        // Elsewhere: half health with a floor of 4, resistance V for 60 ticks, and a "hurt" line
        // from BUILD to ASSAULT when 200 ticks have passed since the last line.
        p.setHealth(Math.max(4F, p.getMaxHealth() * 0.5F));
        p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, 4, false, false));
        if (r.step <= ASSAULT && now - r.saidAt > 200L) say(p, r, "hurt");
        return true;
    }

    // --- Reunion ---

    /**
     * Brings the heroine back once the commander has reached {@link #REUNION_LEVEL}, has a built
     * home and stands within 48 blocks of its centre in the overworld.
     */
    private static void reunionTick(ServerPlayer p) {
        StoryData.Story s = story(p);
        // Only after the prologue is done, and only for a heroine not yet met.
        if (!s.proDone || s.heroine < 0 || s.heroineMet) return;
        if (!p.isAlive() || p.isSpectator() || Talk.busy(p)) return;

        MinecraftServer server = p.level().getServer();
        ServerLevel ow = server.overworld();
        // heroineAt holds her back after a "later" answer, and the commander level must reach 90.
        if (ow.getGameTime() < s.heroineAt || CommanderHelper.getLevel(p) < REUNION_LEVEL) return;
        if (!Home.built(p) || !Visits.free(p)) return;
        Home.Plot plot = Home.plot(p);
        if (plot == null || p.level() != ow || !ow.dimension().identifier().toString().equals(plot.dim)) return;
        // 2304 is 48 squared.
        if (p.blockPosition().distSqr(plot.center()) > 2304.0) return;

        reunion(p, s);
    }

    /** Spawns the heroine in front of the player and opens the reunion talk. */
    public static boolean reunion(ServerPlayer p, StoryData.Story s) {
        ServerLevel level = p.level();
        if (s.heroine < 0) return false;

        // Four blocks ahead of where the player looks.
        Vec3 look = p.getLookAngle().multiply(1, 0, 1);
        // A look straight up or down has almost no flat part; +z is used then.
        look = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
        BlockPos at = Battle.ground(level, p.getX() + look.x * 4, p.getZ() + look.z * 4, p.getBlockY(),
                0, 3, 16, null);
        // With no ground found, she appears at the player's own block.
        if (at == null) at = p.blockPosition();

        EntityType<?> t = LegacyEntities.type(ShipCalc.getEntityToSpawnName(s.heroine));
        Entity e = t == null ? null : t.create(level, EntitySpawnReason.EVENT);
        if (!(e instanceof PlayableShipEntity ship)) return false;

        // Yaw facing the player, in the game's convention where yaw 0 looks toward +z.
        float yaw = (float) Math.toDegrees(Math.atan2(-(p.getX() - (at.getX() + .5)), p.getZ() - (at.getZ() + .5)));
        ship.snapTo(at.getX() + .5, at.getY(), at.getZ() + .5, yaw, 0F);
        ship.setYHeadRot(yaw);
        ship.setYBodyRot(yaw);
        ship.setPermanentlyInvulnerable(true);
        ship.setPersistenceRequired();
        ship.setShipLevel(Prologue.REUNION_LEVEL, true);
        CaptainHelper.equip(ship);
        ship.addGrudge(60000);
        if (!level.addFreshEntity(ship)) return false;

        OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), true);

        List<Component> lines = new ArrayList<>();
        for (int i = 0; i < 4; i++) lines.add(Component.translatable("talk.shincolle:prologue.reunion." + i, p.getDisplayName()));
        // The answer goes to met() with this ship.
        Talk.open(p, ship, ship.getDisplayName(), lines,
                List.of(Talk.choice("join", "talk.shincolle:prologue.reunion.join"),
                        Talk.choice("later", "talk.shincolle:prologue.reunion.later")),
                (sp, id) -> met(sp, ship, "join".equals(id)), true, null);
        return true;
    }

    private static void met(ServerPlayer p, PlayableShipEntity ship, boolean join) {
        StoryData.Story s = story(p);
        MinecraftServer server = p.level().getServer();
        ServerLevel level = (ServerLevel) ship.level();

        // She joins only if the ship still lives and the claim check passes; heroineMet then ends
        // her reserved status.
        if (join && ship.isAlive()
                && OriginalsHelper.canClaim(server, ship.getShipClass(), p.getUUID()) == OriginalsHelper.Claim.OK) {
            s.heroineMet = true;
            ship.setPermanentlyInvulnerable(false);
            EntityHelper.setPetPlayerUUID(p.getUUID(), ship);
            EntityHelper.setPetPlayerUID(p, ship);
            OriginalsHelper.claim(ship);
            FactionHelper.onShipJoined(p, ship);
            ship.resetAI();
            OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), true);
            p.sendSystemMessage(Component.translatable("chat.shincolle:captain.allied", ship.getDisplayName()).withStyle(ChatFormatting.GOLD));
        } else {
            if (join) {
                // Wanted to join but cannot be claimed: she does not come again.
                s.heroineMet = true;
                p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", ship.getDisplayName(),
                        Component.translatable("talk.shincolle:prologue.reunion.cant")).withStyle(ChatFormatting.AQUA));
            } else {
                // "Later" keeps her unmet and sets the next visit 48000 ticks ahead, two in-game
                // days.
                s.heroineAt = server.overworld().getGameTime() + REUNION_AGAIN;
                p.sendSystemMessage(Component.translatable("chat.shincolle:guide.say", ship.getDisplayName(),
                        Component.translatable("talk.shincolle:prologue.reunion.wait")).withStyle(ChatFormatting.AQUA));
            }
            OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), false);
            // In both refusal cases she beams away and is removed.
            ship.discard();
        }
        // Refreshed so that a met heroine stops being reserved.
        refresh(server);
        StoryHelper.markDirty(p);
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /**
     * The waypoint for the current act, or null outside the acts on the islands. Empty while a
     * cutscene runs or the player is down.
     */
    public static CompoundTag checkpoint(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        // Null outside ARRIVE..FAREWELL; an empty tag, with no Active flag, while a cutscene runs.
        if (r == null || r.step < ARRIVE || r.step > FAREWELL) return null;
        ServerLevel level = p.level();
        CompoundTag t = new CompoundTag();
        if (r.film != F_NONE) return t;

        // Dim names the player's level when it is the islands, otherwise DIM.
        t.putString("Dim", (in(level) ? level.dimension() : DIM).identifier().toString());
        t.putInt("Faction", r.faction);

        Entity hero = r.heroine == null || !in(level) ? null : level.getEntity(r.heroine);
        switch (r.step) {
            case ASSAULT, TRAP -> {
                pin(t, r.o.getX() + E_X, r.o.getZ(), 2,
                        Component.translatable(r.step == TRAP ? "chat.shincolle:prologue.pin.hold" : "chat.shincolle:prologue.pin.outpost"));
                // Left counts living foes and prunes the list as left() does.
                t.putInt("Left", in(level) ? left(level, r) : 0);
            }
            case RUN -> pin(t, r.o.getX(), r.o.getZ(), 0,
                    Component.translatable("chat.shincolle:prologue.pin.base"));
            // DOWN gives dimension and faction but no pin.
            case DOWN -> { }
            case ESCAPE -> {
                pin(t, r.o.getX() + PAD_X, r.o.getZ() + PAD_Z, 8,
                        Component.translatable("chat.shincolle:prologue.pin.plane"));
                Entity pl = r.plane == null || !in(level) ? null : level.getEntity(r.plane);
                if (pl != null) t.putInt("Npc", pl.getId());
            }
            default -> { // ARRIVE, WAKE, FAREWELL
                // Without the heroine, only dimension and faction are sent.
                if (hero == null) return t;
                pin(t, hero.getBlockX(), hero.getBlockZ(), 6, name(hero, p));
                t.putInt("Npc", hero.getId());
            }
        }
        return t;
    }

    private static void pin(CompoundTag t, int x, int z, int icon, Component label) {
        // Y is fixed at 7, the walking level, and Label holds the component as JSON text.
        t.putBoolean("Active", true);
        t.putInt("X", x);
        t.putInt("Y", 7);
        t.putInt("Z", z);
        t.putInt("Icon", icon);
        t.putString("Label", StoryHelper.json(label));
    }

    public static int stepOf(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        // Falls back to the stored step, e.g. LANDING on the flight home, after the run is gone.
        return r == null ? story(p).proStep : r.step;
    }

    public static BlockPos originOf(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        return r == null ? null : r.o;
    }

    public static Entity heroineOf(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        ServerLevel level = world(p.level().getServer());
        return r == null || r.heroine == null || level == null ? null : level.getEntity(r.heroine);
    }

    public static Entity planeOf(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        ServerLevel level = world(p.level().getServer());
        return r == null || r.plane == null || level == null ? null : level.getEntity(r.plane);
    }

    public static List<LivingEntity> foesOf(ServerPlayer p, boolean machines) {
        Run r = RUNS.get(p.getUUID());
        ServerLevel level = world(p.level().getServer());
        List<LivingEntity> out = new ArrayList<>();
        if (r == null || level == null) return out;
        for (UUID u : machines ? r.bosses : r.foes) {
            if (level.getEntity(u) instanceof LivingEntity e && e.isAlive()) out.add(e);
        }
        return out;
    }

    public static List<LivingEntity> alliesOf(ServerPlayer p) {
        Run r = RUNS.get(p.getUUID());
        ServerLevel level = world(p.level().getServer());
        List<LivingEntity> out = new ArrayList<>();
        if (r == null || level == null) return out;
        for (UUID u : r.allies) {
            if (level.getEntity(u) instanceof LivingEntity e && e.isAlive()) out.add(e);
        }
        return out;
    }

    /** Skips the current act ahead, without waiting for the player. */
    public static void advance(ServerPlayer p) {
        // Skips forward one act; ARRIVE, ESCAPE and FLIGHT have no skip here.
        Run r = RUNS.get(p.getUUID());
        if (r == null || !in(p.level())) return;
        ServerLevel level = p.level();
        long now = level.getServer().getTickCount();
        Entity hero = r.heroine == null ? null : level.getEntity(r.heroine);
        switch (r.step) {
            case ASSAULT -> trap(level, r, p, now);
            case TRAP -> {
                // Bring the second wave due first.
                if (r.wave < 2) {
                    // Backdating waveAt by 200 lets the next tick land wave 2; a second advance()
                    // then starts the retreat.
                    r.waveAt = now - 200L;
                    return;
                }
                run(p, r, hero, now);
            }
            case RUN -> down(level, r, p, now);
            case DOWN -> {
                // Ends the dark cutscene at once and does what its ticks 100 and 350 would have
                // done.
                r.film = F_NONE;
                Film.off(p);
                capsule(level, r, p, hero);
                wake(level, r, p, now);
            }
            case WAKE -> escape(level, r, p, now);
            case FAREWELL -> board(p);
            default -> { }
        }
    }

    private static BlockPos at(Run r, int x, int y, int z) {
        return r.o.offset(x, y, z);
    }

    private static Vec3 v(Run r, double x, double y, double z) {
        return new Vec3(r.o.getX() + x, y, r.o.getZ() + z);
    }

    // ------------------------------------------------------------------
    // Layout
    // ------------------------------------------------------------------

    /** One block to set; {@code update} selects flags 3 over 2. */
    private record Place(BlockPos pos, BlockState state, boolean update) {
    }

    /** Collects the blocks of the layout at an origin. */
    private static final class Lay {
        final BlockPos o;
        /**
         * Ground places come before built ones in done(), so a built block at the same spot, such
         * as path on grass, is set last and stays.
         */
        final List<Place> ground = new ArrayList<>();
        final List<Place> built = new ArrayList<>();

        Lay(BlockPos o) {
            this.o = o;
        }

        void g(int x, int y, int z, BlockState s) { // ground: placed first
            ground.add(new Place(o.offset(x, y, z), s, false));
        }

        void b(int x, int y, int z, BlockState s) {
            built.add(new Place(o.offset(x, y, z), s, true));
        }

        /**
         * Bounds are inclusive on all axes; (0,6,0)..(2,6,2) adds 9 places.
         */
        void fill(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) b(x, y, z, s);
                }
            }
        }

        /**
         * Only the x/z border of each layer is added: the 9 by 9 hut gives 32 blocks per layer.
         */
        void walls(int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
            for (int y = y0; y <= y1; y++) {
                for (int x = x0; x <= x1; x++) {
                    for (int z = z0; z <= z1; z++) {
                        if (x == x0 || x == x1 || z == z0 || z == z1) b(x, y, z, s);
                    }
                }
            }
        }

        List<Place> done() {
            List<Place> l = new ArrayList<>(ground);
            l.addAll(built);
            return l;
        }
    }

    /** Island A: an ellipse with a wavy edge. */
    private static boolean isleA(int x, int z) {
        // An ellipse of 30 by 18 whose limit wobbles by up to ±7% in a sine/cosine pattern.
        double d = (x * x) / (double) (A_RX * A_RX) + (z * z) / (double) (A_RZ * A_RZ);
        return d <= 1 + 0.07 * Math.sin(x * 0.45 + z * 0.3) * Math.cos(z * 0.6);
    }

    private static boolean isleE(int x, int z) {
        // A circle of radius 18 around x 70 with five lobes of ±1.2 blocks from sin(5θ).
        double dx = x - E_X;
        return Math.sqrt(dx * dx + z * z) <= E_R + 1.2 * Math.sin(Math.atan2(z, dx) * 5);
    }

    private static void column(Lay l, int x, int z, boolean shore) {
        // Sand at y 0..4, then dirt at 5 and grass at 6, or sand at both on the shore.
        for (int y = 0; y < 5; y++) l.g(x, y, z, Blocks.SAND.defaultBlockState());
        l.g(x, 5, z, (shore ? Blocks.SAND : Blocks.DIRT).defaultBlockState());
        l.g(x, 6, z, (shore ? Blocks.SAND : Blocks.GRASS_BLOCK).defaultBlockState());
    }

    /** All blocks of both islands around {@code o}: ground columns first, then what stands on them. */
    static List<Place> layout(BlockPos o, int faction) {
        Lay l = new Lay(o);
        boolean abyss = faction == FactionHelper.ABYSSAL;

        // Ground ------------------------------------------------------------

        for (int x = -32; x <= 32; x++) {
            for (int z = -20; z <= 20; z++) {
                if (isleA(x, z)) {
                    // A column is shore when any neighbour two blocks away lies off the island,
                    // which gives a sand rim about two blocks wide.
                    column(l, x, z, !isleA(x + 2, z) || !isleA(x - 2, z) || !isleA(x, z + 2) || !isleA(x, z - 2));
                }
            }
        }
        // Island E is scanned over x 50..90, enough for radius 18 plus the lobes around x 70.
        for (int x = 50; x <= 90; x++) {
            for (int z = -20; z <= 20; z++) {
                if (isleE(x, z)) {
                    column(l, x, z, !isleE(x + 2, z) || !isleE(x - 2, z) || !isleE(x, z + 2) || !isleE(x, z - 2));
                }
            }
        }

        // Own colours are red wool and concrete for the abyssal faction and blue otherwise; the
        // enemy's wool is the reverse.
        BlockState mine = (abyss ? Blocks.WOOL.red() : Blocks.WOOL.blue()).defaultBlockState();
        BlockState theirs = (abyss ? Blocks.WOOL.blue() : Blocks.WOOL.red()).defaultBlockState();
        BlockState trim = (abyss ? Blocks.CONCRETE.red() : Blocks.CONCRETE.lightBlue()).defaultBlockState();
        BlockState fence = (abyss ? Blocks.DARK_OAK_FENCE : Blocks.SPRUCE_FENCE).defaultBlockState();
        BlockState lantern = (abyss ? Blocks.SOUL_LANTERN : Blocks.LANTERN).defaultBlockState();
        BlockState stone = Blocks.STONE_BRICKS.defaultBlockState();

        // Road and landing pad

        for (int x = -16; x <= 27; x++) {
            for (int z = -1; z <= 1; z++) {
                // A road of path blocks three wide (z -1..1) from x -16 to 27, meeting the
                // causeway at 26.
                l.b(x, 6, z, Blocks.DIRT_PATH.defaultBlockState());
            }
        }
        for (int x = PAD_X - 6; x <= PAD_X + 6; x++) {
            for (int z = -5; z <= 5; z++) {
                // The pad is 13 by 11 (x -28..-16, z -5..5): a white border, yellow dashes on each
                // even x of the centre line, grey elsewhere.
                boolean edge = Math.abs(z - PAD_Z) == 5 || Math.abs(x - PAD_X) == 6;
                boolean line = z == PAD_Z && (x & 1) == 0;
                l.b(x, 6, z, (edge ? Blocks.CONCRETE.white() : line ? Blocks.CONCRETE.yellow() : Blocks.CONCRETE.gray()).defaultBlockState());
            }
        }
        // A three-high fence pole at the pad's north-east corner, with an orange block on top
        // beside it.
        l.fill(PAD_X + 7, 7, PAD_Z - 7, PAD_X + 7, 9, PAD_Z - 7, fence);
        l.b(PAD_X + 8, 9, PAD_Z - 7, Blocks.WOOL.orange().defaultBlockState());

        // Capsule hut, door on its south side

        int ix0 = CAP_X - 4;
        // The hut spans 9 by 9 around the capsule (x 4..12, z -15..-7): floor at y 6, walls 7..9,
        // trim at 10, roof at 11.
        int ix1 = CAP_X + 4;
        int iz0 = CAP_Z - 4;
        int iz1 = CAP_Z + 4;
        l.fill(ix0, 6, iz0, ix1, 6, iz1, Blocks.SMOOTH_QUARTZ.defaultBlockState());
        l.walls(ix0, 7, iz0, ix1, 9, iz1, Blocks.CONCRETE.white().defaultBlockState());
        l.walls(ix0, 10, iz0, ix1, 10, iz1, trim);
        l.fill(ix0, 11, iz0, ix1, 11, iz1, Blocks.SMOOTH_QUARTZ.defaultBlockState());
        for (int k : new int[]{-2, 2}) {
            // Windows on all four sides, lights in the ceiling.
            l.fill(CAP_X + k, 8, iz0, CAP_X + k, 8, iz0, Blocks.STAINED_GLASS.lightBlue().defaultBlockState());
            l.fill(CAP_X + k, 8, iz1, CAP_X + k, 8, iz1, Blocks.STAINED_GLASS.lightBlue().defaultBlockState());
            l.fill(ix0, 8, CAP_Z + k, ix0, 8, CAP_Z + k, Blocks.STAINED_GLASS.lightBlue().defaultBlockState());
            l.fill(ix1, 8, CAP_Z + k, ix1, 8, CAP_Z + k, Blocks.STAINED_GLASS.lightBlue().defaultBlockState());
            l.b(CAP_X + k, 11, CAP_Z, Blocks.SEA_LANTERN.defaultBlockState());
        }
        // A two-high doorway in the middle of the south wall, placed after the walls so it
        // replaces them.
        l.b(CAP_X, 7, iz1, Blocks.AIR.defaultBlockState());
        l.b(CAP_X, 8, iz1, Blocks.AIR.defaultBlockState());

        // The capsule in a glass case; escape() breaks its south side open.
        l.b(CAP_X, 7, CAP_Z, ModBlocks.BlockHealingCapsule.defaultBlockState());
        // Glass on four sides, three high, capped above; escape() removes the south column and the
        // cap.
        for (int y = 7; y <= 9; y++) {
            l.b(CAP_X - 1, y, CAP_Z, Blocks.GLASS.defaultBlockState());
            l.b(CAP_X + 1, y, CAP_Z, Blocks.GLASS.defaultBlockState());
            l.b(CAP_X, y, CAP_Z - 1, Blocks.GLASS.defaultBlockState());
            l.b(CAP_X, y, CAP_Z + 1, Blocks.GLASS.defaultBlockState());
        }
        l.b(CAP_X, 10, CAP_Z, Blocks.GLASS.defaultBlockState());
        // Two more capsules in the hut's northern corners.
        for (int[] q : new int[][]{{CAP_X - 3, CAP_Z - 2}, {CAP_X + 3, CAP_Z - 2}}) l.b(q[0], 7, q[1], ModBlocks.BlockHealingCapsule.defaultBlockState());

        // Store house
        l.fill(-12, 6, -15, -4, 6, -8, Blocks.SPRUCE_PLANKS.defaultBlockState());
        // The store house spans x -12..-4, z -15..-8, with a door gap at x -8 in its south wall
        // and barrels inside.
        l.walls(-12, 7, -15, -4, 9, -8, stone);
        l.fill(-12, 10, -15, -4, 10, -8, (abyss ? Blocks.DARK_OAK_PLANKS : Blocks.SPRUCE_PLANKS).defaultBlockState());
        l.b(-8, 7, -8, Blocks.AIR.defaultBlockState());
        l.b(-8, 8, -8, Blocks.AIR.defaultBlockState());
        for (int[] q : new int[][]{{-11, -14}, {-10, -14}, {-5, -14}, {-11, -9}}) {
            l.b(q[0], 7, q[1], Blocks.BARREL.defaultBlockState());
        }

        // Tents
        for (int[] c : new int[][]{{6, 10}, {-8, 10}, {14, 8}}) {
            // Each tent is 4 long, with coloured sides at z ±1 and a white ridge above.
            for (int t = -2; t <= 1; t++) {
                l.b(c[0] + t, 7, c[1] - 1, mine);
                l.b(c[0] + t, 7, c[1] + 1, mine);
                l.b(c[0] + t, 8, c[1], Blocks.WOOL.white().defaultBlockState());
            }
        }

        // Flag

        l.fill(PAD_X + 20, 7, 6, PAD_X + 20, 12, 6, fence);
        // A flag in own colours on a six-high pole at x -2, z 6.
        l.fill(PAD_X + 21, 11, 6, PAD_X + 23, 12, 6, mine);

        // Watchtower
        for (int[] q : new int[][]{{PAD_X + 39, 11}, {PAD_X + 41, 11}, {PAD_X + 39, 13}, {PAD_X + 41, 13}}) {
            // The watchtower covers x 17..19, z 11..13: four log posts, a platform at 13, and a
            // fence rail and lantern at 14.
            l.fill(q[0], 7, q[1], q[0], 12, q[1], Blocks.SPRUCE_LOG.defaultBlockState());
        }
        l.fill(PAD_X + 39, 13, 11, PAD_X + 41, 13, 13, Blocks.SPRUCE_PLANKS.defaultBlockState());
        l.walls(PAD_X + 39, 14, 11, PAD_X + 41, 14, 13, fence);
        l.b(PAD_X + 40, 14, 12, lantern);

        // Barrels and lantern posts
        for (int[] q : new int[][]{{-4, -4}, {-5, -4}, {3, 5}, {12, 3}, {-14, 7}}) {
            l.b(q[0], 7, q[1], Blocks.BARREL.defaultBlockState());
        }
        for (int x : new int[]{-12, -2, 8, 18}) {
            for (int z : new int[]{-4, 4}) {
                // Leaves out the post at (CAP_X, -4), which lies in line with the hut door.
                if (x != CAP_X || z != -4) {
                    l.fill(x, 7, z, x, 8, z, fence);
                    l.b(x, 9, z, lantern);
                }
            }
        }

        // Causeway to island E, on piers, with low walls and lanterns

        for (int x = BRIDGE_X0; x <= BRIDGE_X1; x++) {
            for (int z = -3; z <= 3; z++) {
                // Deck at y 6 over a stone layer at 5; the edge rows are stone bricks with walls
                // on top, except for 3 blocks at each end.
                l.b(x, 5, z, stone);
                l.b(x, 6, z, (Math.abs(z) == 3 ? Blocks.STONE_BRICKS : Blocks.POLISHED_ANDESITE).defaultBlockState());
                if (Math.abs(z) == 3 && x > BRIDGE_X0 + 2 && x < BRIDGE_X1 - 2) {
                    l.b(x, 7, z, Blocks.STONE_BRICK_WALL.defaultBlockState());
                }
            }
            // Piers every 6 blocks from x 29 (29, 35, 41, 47 and 53) reach y 0..4 on both edges;
            // all but the one at 53 carry lanterns.
            if ((x - BRIDGE_X0) % 6 == 3) {
                for (int z : new int[]{-3, 3}) {
                    l.fill(x, 0, z, x, 4, z, stone);
                    if (x > BRIDGE_X0 + 2 && x < BRIDGE_X1 - 2) {
                        l.b(x, 8, z, lantern);
                    }
                }
            }
        }

        // Enemy fort on island E: walled square with corner towers, open on its west face

        int px0 = E_X - 8;
        int px1 = E_X + 8;
        // Walls three high on the square x 62..78, z -8..8, with a 5-wide opening (z -2..2) in the
        // west face toward the causeway.
        for (int y = 7; y <= 9; y++) {
            for (int x = px0; x <= px1; x++) {
                for (int z = -8; z <= 8; z++) {
                    if ((x == px0 || x == px1 || Math.abs(z) == 8) && !(x == px0 && Math.abs(z) <= 2)) {
                        l.b(x, y, z, (abyss ? Blocks.STONE_BRICKS : Blocks.POLISHED_BLACKSTONE_BRICKS).defaultBlockState());
                    }
                }
            }
        }
        BlockState wall = (abyss ? Blocks.STONE_BRICKS : Blocks.POLISHED_BLACKSTONE_BRICKS).defaultBlockState();
        // Battlements on every other block of the north, south and east walls.
        for (int x = px0; x <= px1; x += 2) {
            for (int z : new int[]{-8, 8}) l.b(x, 10, z, wall);
        }
        for (int z = -8; z <= 8; z += 2) l.b(px1, 10, z, wall);
        // Corner towers 3 by 3, solid up to y 11 and ringed at 12.
        for (int[] c : new int[][]{{px0, -8}, {px0, 8}, {px1, -8}, {px1, 8}}) {
            l.fill(c[0] - 1, 7, c[1] - 1, c[0] + 1, 11, c[1] + 1, wall);
            l.walls(c[0] - 1, 12, c[1] - 1, c[0] + 1, 12, c[1] + 1, wall);
        }
        // Two enemy tents at z ±5 with black ridges.
        for (int[] c : new int[][]{{E_X, -5}, {E_X, 5}}) {
            for (int t = -2; t <= 1; t++) {
                l.b(c[0] + t, 7, c[1] - 1, theirs);
                l.b(c[0] + t, 7, c[1] + 1, theirs);
                l.b(c[0] + t, 8, c[1], Blocks.WOOL.black().defaultBlockState());
            }
        }
        // The enemy flag stands at x 76 on the fort's far side, its fence wood swapped from island
        // A's.
        l.fill(px1 - 2, 7, 0, px1 - 2, 12, 0, (abyss ? Blocks.SPRUCE_FENCE : Blocks.DARK_OAK_FENCE).defaultBlockState());
        l.fill(px1 - 2, 11, 1, px1 - 2, 12, 3, theirs);
        for (int[] q : new int[][]{{px0 + 2, -6}, {px0 + 3, -6}, {px1 - 3, 6}, {px1 - 2, 6}}) {
            l.b(q[0], 7, q[1], Blocks.BARREL.defaultBlockState());
        }

        // Ground first, then built blocks; build() places them in this order.
        return l.done();
    }
}
