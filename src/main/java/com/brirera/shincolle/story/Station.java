/*
 * Keeps one relay station per admiral: a core position and dimension, a level from 0 to MAX_LEVEL,
 * a charge between 0 and 1, a keeper architect and a greeting flag, all held in world saved data.
 * Founding, the keeper's dialogue, block-paid upgrades and crystal-paid charge change a Post
 * directly and then mark Data dirty. Bringing, recalling and auto-rescue first pass the cannot
 * gate and then spend charge. A bring waits SEND_TICKS in SENDING, a rescue waits one tick in
 * SAVED, and the hook from init drains both before its throttled keeper check. Both queues are
 * static, so entries from another server are dropped when next ticked.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.entity.soldier.EntityArchitect;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

/**
 * The relay station of an admiral.
 *
 * A placed core block founds the station. It keeps a keeper (an architect)
 * to talk to, and builds up charge that pays for bringing machines to the
 * admiral, recalling them home and rescuing dying machines. All state is
 * saved per admiral.
 */
public final class Station {
    /**
     * Levels run 0 to MAX_LEVEL, and upgradeCost reads UPGRADE[level + 1], so the table needs
     * MAX_LEVEL + 1 entries and its index 0 is never charged.
     */
    public static final int MAX_LEVEL = 3;
    /** Resonite-block cost to reach the given level from the previous one. */
    private static final int[] UPGRADE = {0, 6, 12, 20};

    /** Charge cost per brought / recalled ship (fraction of a full bar). */
    public static final float SEND = 1f;
    /**
     * RECALL is half of SEND, so a full bar pays for one bring or two recalls; cannot lets a
     * settled charge pass when it is up to 0.0001 short, so after subtraction the stored charge
     * can sit a hair below zero.
     */
    public static final float RECALL = 0.5f;
    /** Charge per auto-rescue. */
    public static final float RESCUE = 1f;
    /** Crystals to top the charge bar up a full half. */
    public static final int CHARGE_COST = 8;
    /** Ticks to refill an empty bar, by level. */
    private static final long FULL = 20 * 1200L;
    /**
     * FULL is 24000 ticks for a whole bar, used at levels 1 and 2; FULL_FAST, 12000 ticks, applies
     * from level 3. For example, 6000 ticks at level 2 add 0.25.
     */
    private static final long FULL_FAST = 20 * 600L;

    /**
     * Mutable per-admiral record whose public fields Station edits in place; whoever changes one
     * must mark Data dirty or the change may not be saved.
     */
    public static final class Post {
        public BlockPos core;
        /**
         * Compared as a string against the dimension identifier of players and machines; it
         * defaults to the overworld until found sets it.
         */
        public String dim = "minecraft:overworld";
        /**
         * Level 0 means founded but not refilling; cannot asks for level 1 before bring or recall
         * and level 2 before rescue.
         */
        public int level;
        /** 0..1 — station charge. */
        public float charge;
        /** Game time charge was last settled at. */
        public long chargedAt;
        /**
         * UUID of the spawned architect; keep looks it up on each check and spawns a replacement
         * when no living architect answers to it.
         */
        public UUID keeper;
        /** First-greeting gate. */
        public boolean greeted;

        /**
         * A null core or keeper is left out of the tag rather than written, and load reads an
         * absent key back as null.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            if (core != null) t.putLong("Core", core.asLong());
            t.putString("Dim", dim);
            t.putInt("Level", level);
            t.putFloat("Charge", charge);
            t.putLong("ChargedAt", chargedAt);
            if (keeper != null) t.store("Keeper", UUIDUtil.CODEC, keeper);
            t.putBoolean("Greeted", greeted);
            return t;
        }

        /**
         * Every key has a default, so a tag lacking, say, Greeted loads as not yet greeted instead
         * of failing.
         */
        static Post load(CompoundTag t) {
            Post p = new Post();
            // The contains check matters because any long is a valid packed position; without it a
            // tag lacking Core would load as a real position instead of null.
            p.core = t.contains("Core") ? BlockPos.of(t.getLongOr("Core", 0L)) : null;
            p.dim = t.getStringOr("Dim", "minecraft:overworld");
            p.level = t.getIntOr("Level", 0);
            p.charge = t.getFloatOr("Charge", 0f);
            p.chargedAt = t.getLongOr("ChargedAt", 0L);
            p.keeper = t.read("Keeper", UUIDUtil.CODEC).orElse(null);
            p.greeted = t.getBooleanOr("Greeted", false);
            return p;
        }
    }

    /** Per-admiral stations, world-level. */
    public static final class Data extends SavedData {
        public static final String NAME = "shincolle_stations";
        /**
         * At most one Post per admiral, since the map is keyed by the admiral UUID.
         */
        public final Map<UUID, Post> posts = new HashMap<>();

        /**
         * Always fetched from the overworld's data storage, whatever dimension a station sits in,
         * so one map serves every dimension; it is created empty when absent.
         */
        public static Data get(MinecraftServer server) {
            return server.overworld().getDataStorage().computeIfAbsent(
                    LegacyNbt.savedType(NAME, Data::new, Data::load, Data::save));
        }

        /**
         * Flattens the map into a list, storing each admiral UUID inside its Post tag under
         * Admiral so load can rebuild the keys.
         */
        public CompoundTag save(CompoundTag tag) {
            ListTag l = new ListTag();
            for (Map.Entry<UUID, Post> e : posts.entrySet()) {
                CompoundTag t = e.getValue().save();
                t.store("Admiral", UUIDUtil.CODEC, e.getKey());
                l.add(t);
            }
            tag.put("Posts", l);
            return tag;
        }

        /**
         * Entries whose Admiral UUID cannot be read are skipped; if two entries share an admiral,
         * put keeps the later one.
         */
        public static Data load(CompoundTag tag) {
            Data d = new Data();
            ListTag l = tag.getListOrEmpty("Posts");
            for (int i = 0; i < l.size(); i++) {
                CompoundTag t = l.getCompoundOrEmpty(i);
                UUID u = t.read("Admiral", UUIDUtil.CODEC).orElse(null);
                if (u != null) d.posts.put(u, Post.load(t));
            }
            return d;
        }
    }

    /** A beam-down in progress — five seconds a machine can be killed in. */
    private record Sending(UUID admiral, int no, ServerLevel level, Vec3 at, int[] ticks) {}

    /**
     * In-flight beam-downs. ticks is a one-element array so the countdown can be decremented in
     * place inside the immutable record; toMe allows one entry per admiral.
     */
    private static final List<Sending> SENDING = new ArrayList<>();
    /** Saved machines awaiting the next station tick to limp home. */
    private static final List<EntityBoss> SAVED = new ArrayList<>();
    /**
     * Fraction of max health a rescued machine is set to before going home; tickSaved floors the
     * result at 1.
     */
    private static final float SAVED_HEALTH = 0.3f;

    private Station() {}

    /**
     * Registers the tick hook; calling it twice would run both queues twice per server tick.
     */
    public static void init() {
        // Rescues are settled before sends on every tick; only the keeper check below is
        // throttled.
        ServerTickEvents.END_SERVER_TICK.register(server -> SafeTick.run("station", () -> {
            tickSaved(server);
            tickSending(server);
            // Keeper check every two seconds, staggered, for every online player.
            if (server.getTickCount() % 40 != 29) return;
            for (ServerPlayer p : server.getPlayerList().getPlayers()) keep(p);
        }));
    }

    // === access ===

    public static Post post(MinecraftServer server, UUID admiral) {
        // Null for an admiral who never founded a station, so callers check before use.
        return Data.get(server).posts.get(admiral);
    }

    public static Post post(ServerPlayer p) {
        return post(p.level().getServer(), p.getUUID());
    }

    private static void dirty(MinecraftServer server) {
        Data.get(server).setDirty();
    }

    // === founding and geometry ===

    /** Found (or move) the station at a placed core. */
    public static void found(ServerPlayer p, BlockPos core) {
        // A null core is ignored, leaving any existing station unchanged.
        if (core == null) return;
        Data d = Data.get(p.level().getServer());
        // The first founding creates a level-0 Post; moving the core later keeps level, charge,
        // keeper and greeting.
        Post post = d.posts.computeIfAbsent(p.getUUID(), u -> new Post());
        String dim = p.level().dimension().identifier().toString();
        // Re-placing at the same spot in the same dimension returns without marking anything
        // dirty.
        if (core.equals(post.core) && dim.equals(post.dim)) return;
        // Stored as an immutable copy so a mutable position passed in cannot shift the core
        // afterwards.
        post.core = core.immutable();
        post.dim = dim;
        // A fresh Post has chargedAt 0; seeding it with current overworld time anchors later
        // settles at the founding moment.
        if (post.chargedAt == 0) post.chargedAt = p.level().getServer().overworld().getGameTime();
        d.setDirty();
    }

    /** The pad around this admiral's core, or null if their station is gone. */
    public static Teleporter.Pad pad(MinecraftServer server, Post post) {
        // Null when the admiral has no station or it has no core yet.
        if (post == null || post.core == null) return null;
        ServerLevel level = Hangar.level(server, post.dim);
        // Also null when the core's chunk is not loaded, even if the block is there; padLoaded
        // loads the chunk first for remote actions, and a core block that was replaced counts as
        // gone.
        if (level == null || !level.hasChunkAt(post.core)
                || !level.getBlockState(post.core).is(ModBlocks.BlockTeleporter)) return null;
        return Teleporter.measure(level, post.core);
    }

    // === charge ===

    /** Charge refills from level 1 on — lazily evaluated, no per-tick cost. */
    public static float charge(MinecraftServer server, Post post) {
        // Overworld time is used for all stations, so elapsed time is the same whatever dimension
        // the core is in.
        long now = server.overworld().getGameTime();
        // Refill happens only from level 1, below full, and when time moved forward; otherwise
        // only chargedAt moves.
        if (post.level >= 1 && post.charge < 1f && now > post.chargedAt) {
            // Adds elapsed ticks over the level's full-bar time, capped at 1. Example: level 1,
            // charge 0.2, 12000 ticks since the last settle gives 0.2 + 12000/24000 = 0.7; at
            // level 3 the same gap alone fills the bar.
            post.charge = Math.min(1f, post.charge
                    + (float) (now - post.chargedAt) / (post.level >= 3 ? FULL_FAST : FULL));
        }
        // Advanced on every call, so time spent full or at level 0 is never banked for later.
        post.chargedAt = now;
        return post.charge;
    }

    public static int upgradeCost(Post post) {
        // Level 0 costs UPGRADE[1] = 6 blocks and level 2 costs 20; at MAX_LEVEL the result is 0,
        // which talk and upgrade read as no upgrade on offer.
        return post.level >= MAX_LEVEL ? 0 : UPGRADE[post.level + 1];
    }

    // === keeper ===

    /** The keeper's post: just outside the pad. */
    private static BlockPos keeperSpot(ServerLevel level, BlockPos core, int r) {
        // The keeper stands r + 2 blocks toward positive X from the core, r being the pad radius,
        // so it is just clear of the pad.
        int x = core.getX() + r + 2;
        int z = core.getZ();
        // Surface height of that column, ignoring leaves.
        int y = level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // When the surface is more than 6 blocks from the core's height, the keeper is placed one
        // above the core's height instead; with the core at 64 and the surface at 72, it goes to
        // 65.
        return new BlockPos(x, Math.abs(y - core.getY()) > 6 ? core.getY() + 1 : y, z);
    }

    /** Ensure the admiral's keeper stands at the station. */
    private static void keep(ServerPlayer p) {
        // Each guard below returns quietly, so keep only spawns when every condition holds.
        Post post = post(p);
        // Players without a faction get no keeper.
        if (post == null || post.core == null || FactionHelper.faction(p) == FactionHelper.NONE) return;
        MinecraftServer server = p.level().getServer();
        // The player must be in the station's dimension and within 96 blocks of the core, compared
        // squared (9216).
        if (!p.level().dimension().identifier().toString().equals(post.dim)
                || p.blockPosition().distSqr(post.core) > 96.0 * 96.0) return;
        if (Hangar.sites(p).isEmpty()) return; // no machines yet — no keeper
        Teleporter.Pad pad = pad(server, post);
        if (pad == null) return;
        ServerLevel level = p.level();
        // An existing keeper that is loaded and alive ends the check; one not currently loaded
        // counts as missing.
        if (post.keeper != null && level.getEntity(post.keeper) instanceof EntityArchitect a && a.isAlive()) return;
        BlockPos at = keeperSpot(level, post.core, pad.r());
        EntityArchitect a = new EntityArchitect(level);
        a.setJob(EntityArchitect.JOB_TELEPORTER);
        int faction = FactionHelper.faction(p);
        // The look comes from a fresh Random seeded by the level's random, with the player's
        // faction.
        a.setLook(SoldierLook.random(new Random(level.getRandom().nextLong()), faction, 0));
        // Yaw turns the keeper toward the core, with 0 facing positive Z. The keeper sits at dx =
        // -(r + 2), dz = 0 from the core, so atan2(r + 2, 0) gives 90 degrees, facing negative X.
        float yaw = (float) Math.toDegrees(Math.atan2(-(post.core.getX() - at.getX()), post.core.getZ() - at.getZ()));
        // Half-block offsets center the keeper on its block.
        a.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, yaw, 0);
        a.setYHeadRot(yaw);
        a.setYBodyRot(yaw);
        a.setPost(at);
        a.setOwner(p.getUUID());
        // The garrison tag depends on the player's faction, chosen by Battle.
        a.addTag("sc_architect");
        a.addTag(Battle.garrisonTag(faction));
        // Invulnerable and persistent, so the keeper is neither killed nor despawned.
        a.setPermanentlyInvulnerable(true);
        a.setPersistenceRequired();
        // A resonite crystal in hand sets the keeper apart from other architects.
        a.setItemSlot(net.minecraft.world.entity.EquipmentSlot.MAINHAND,
                new ItemStack(ModItems.ResoniteCrystal));
        level.addFreshEntity(a);
        // Storing the UUID and marking dirty lets later checks find this keeper instead of
        // spawning another.
        post.keeper = a.getUUID();
        dirty(server);
        // The greeting shows once per Post, since Greeted is saved with it.
        if (!post.greeted) {
            post.greeted = true;
            Notice.send(p, Component.translatable("chat.shincolle:station.keeper.title"),
                    Component.translatable("chat.shincolle:station.keeper"), a, 7397616);
        }
    }

    // === keeper conversation ===

    private static List<Hangar.Site> done(ServerPlayer p) {
        // Finished sites only, in the order Hangar.sites gives them.
        List<Hangar.Site> l = new ArrayList<>();
        for (Hangar.Site s : Hangar.sites(p)) if (s.done()) l.add(s);
        return l;
    }

    /** Talk handler for the keeper. */
    public static void talk(ServerPlayer p, EntityArchitect a) {
        // Only the owner stored on the architect gets the menu; anyone else sees a refusal and no
        // choices.
        if (!p.getUUID().equals(a.getOwner())) {
            Talk.open(p, a, a.getDisplayName(),
                    List.of(Component.translatable("talk.shincolle:station.notyours")),
                    List.of(), null);
            return;
        }
        MinecraftServer server = p.level().getServer();
        Post post = post(p);
        if (post == null) {
            Talk.open(p, a, a.getDisplayName(),
                    List.of(Component.translatable("talk.shincolle:station.broken")),
                    List.of(), null);
            return;
        }
        // charge() settles and writes chargedAt, so merely opening the dialogue updates the stored
        // charge; a charge of 0.734 shows as 73.
        int pct = Math.round(charge(server, post) * 100);
        List<net.minecraft.network.chat.Component> lines = new ArrayList<>();
        lines.add(post.level == 0
                ? Component.translatable("talk.shincolle:station.state0")
                : Component.translatable("talk.shincolle:station.state", post.level, pct));
        List<Talk.Choice> c = new ArrayList<>();
        c.add(Talk.choice("bring", "talk.shincolle:station.bring"));
        c.add(Talk.choice("hold", "talk.shincolle:station.hold"));
        // The upgrade choice appears only while upgradeCost is positive, that is, below MAX_LEVEL.
        int cost = upgradeCost(post);
        if (cost > 0) c.add(new Talk.Choice("up",
                Component.translatable("talk.shincolle:station.up", post.level + 1, cost),
                Component.translatable("talk.shincolle:station.up.tip." + (post.level + 1))));
        // Tests the charge just settled above, so the option is hidden once the bar is full.
        if (post.level >= 1 && post.charge < 1f) c.add(Talk.choice("charge",
                "talk.shincolle:station.charge", CHARGE_COST));
        c.add(Talk.choice("help", "talk.shincolle:station.help"));
        // The callback keeps this post and keeper; upgrade and charge reopen talk afterwards so
        // the player sees the new level and charge.
        Talk.open(p, a, a.getDisplayName(), lines, c, (sp, id) -> {
            switch (id) {
                case "bring" -> pick(sp, a, "bring");
                case "hold" -> pick(sp, a, "hold");
                case "up" -> { upgrade(sp, post); talk(sp, a); }
                case "charge" -> { buyCharge(sp, post); talk(sp, a); }
                case "help" -> Talk.open(sp, a, a.getDisplayName(),
                        List.of(
                                Component.translatable("talk.shincolle:station.help.0"),
                                Component.translatable("talk.shincolle:station.help.1"),
                                Component.translatable("talk.shincolle:station.help.2"),
                                Component.translatable("talk.shincolle:station.help.3")),
                        List.of(Talk.choice("back", "talk.shincolle:station.back")),
                        (q, i) -> { if ("back".equals(i)) talk(q, a); });
                default -> {}
            }
        });
    }

    /** Pick a finished machine to bring or hold. */
    private static void pick(ServerPlayer p, EntityArchitect a, String what) {
        List<Hangar.Site> l = done(p);
        if (l.isEmpty()) {
            Talk.open(p, a, a.getDisplayName(),
                    List.of(Component.translatable("talk.shincolle:station.nomachines")),
                    List.of(Talk.choice("back", "talk.shincolle:station.back")),
                    (q, i) -> { if ("back".equals(i)) talk(q, a); });
            return;
        }
        List<Talk.Choice> c = new ArrayList<>();
        for (Hangar.Site s : l) {
            // Each choice id is m followed by the site number, which the callback parses back.
            c.add(new Talk.Choice("m" + s.no, Component.literal(s.no + ". ").append(Hangar.machineName(s)),
                    "bring".equals(what)
                            ? Component.translatable("talk.shincolle:station.bring.cost",
                                    Teleporter.cost(Hangar.typeOf(s)))
                            : Component.translatable("talk.shincolle:station.hold.tip")));
        }
        c.add(Talk.choice("back", "talk.shincolle:station.back"));
        Talk.open(p, a, a.getDisplayName(),
                List.of(Component.translatable("talk.shincolle:station." + what + ".which")),
                c, (sp, id) -> {
                    if ("back".equals(id)) { talk(sp, a); return; }
                    // Ids without the m prefix are ignored.
                    if (!id.startsWith("m")) return;
                    // The site is looked up again by number at click time; if it no longer exists,
                    // nothing happens.
                    Hangar.Site s = Hangar.byNumber(sp, Integer.parseInt(id.substring(1)));
                    if (s == null) return;
                    Post post = post(sp);
                    // pad, not padLoaded, so this path needs the core's chunk already loaded or
                    // the player gets the no-pad message.
                    Teleporter.Pad pad = pad(sp.level().getServer(), post);
                    if (pad == null) {
                        sp.sendSystemMessage(Component.translatable("chat.shincolle:station.nopad")
                                .withStyle(ChatFormatting.YELLOW));
                        return;
                    }
                    // Bringing goes through Teleporter.bring with this pad, while holding uses
                    // holdAt.
                    if ("bring".equals(what)) Teleporter.bring(sp, s, pad);
                    else holdAt(sp, s, post, pad);
                });
    }

    /** Hold a loaded machine at the station's core. */
    public static boolean holdAt(ServerPlayer p, Hangar.Site s, Post post, Teleporter.Pad pad) {
        MinecraftServer server = p.level().getServer();
        // Null when the machine is not loaded, which counts as not being at the station.
        EntityBoss m = Hangar.loaded(server, s);
        // The machine must be in the station's dimension and within r + 10 blocks of the core;
        // with r = 3 that is 13 blocks, compared squared against 169.
        if (m == null || !m.level().dimension().identifier().toString().equals(post.dim)
                || m.blockPosition().distSqr(post.core) > (pad.r() + 10) * (pad.r() + 10)) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:station.notthere", Hangar.machineName(s))
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // The hold point is the block above the core, the same one home uses.
        Hangar.setHold(p, s, post.core.above());
        p.sendSystemMessage(Component.translatable("chat.shincolle:remote.hold", Hangar.machineName(s))
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    // === upgrades and charge purchase ===

    public static boolean upgrade(ServerPlayer p, Post post) {
        // A cost of 0 means MAX_LEVEL is reached, so nothing is charged and false is returned.
        int cost = upgradeCost(post);
        if (cost <= 0) return false;
        Item block = ModBlocks.BlockResonite.asItem();
        // Creative players skip both the count check and the removal.
        if (p.getInventory().countItem(block) < cost && !p.isCreative()) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:station.needblocks", cost)
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (!p.isCreative()) take(p, block, cost);
        // Settling at the old level means time already passed is credited at the old rate; after
        // 6000 ticks at level 2, upgrading to 3 credits 0.25, not 0.5.
        charge(p.level().getServer(), post); // settle before the rate changes
        // The cost check above keeps the level from passing MAX_LEVEL.
        post.level++;
        dirty(p.level().getServer());
        p.level().playSound(null, p.blockPosition(), SoundEvents.BEACON_POWER_SELECT, SoundSource.PLAYERS, 1f, 1.2f);
        Notice.send(p, Component.translatable("chat.shincolle:station.level.title", post.level),
                Component.translatable("talk.shincolle:station.up.tip." + post.level), null, 7397616);
        return true;
    }

    public static boolean buyCharge(ServerPlayer p, Post post) {
        // Level 0 stations cannot buy charge.
        if (post.level < 1) return false;
        if (p.getInventory().countItem(ModItems.ResoniteCrystal) < CHARGE_COST && !p.isCreative()) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.resonite", CHARGE_COST)
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (!p.isCreative()) take(p, ModItems.ResoniteCrystal, CHARGE_COST);
        // Adds 0.5 to the settled charge, capped at 1; from 0.7 it reaches 1.0 and the extra 0.2
        // is lost.
        post.charge = Math.min(1f, charge(p.level().getServer(), post) + 0.5f);
        dirty(p.level().getServer());
        p.level().playSound(null, p.blockPosition(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 1f, 1f);
        return true;
    }

    /**
     * Walks the non-equipment stacks in order, shrinking matching ones until n items are taken;
     * callers check counts first, and stacks shrunk to zero count as empty.
     */
    private static void take(ServerPlayer p, Item it, int n) {
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
            if (n <= 0) break;
            if (!st.is(it)) continue;
            int k = Math.min(n, st.getCount());
            st.shrink(k);
            n -= k;
        }
        p.getInventory().setChanged();
    }

    // === gating ===

    /** Why a remote action can't happen now, or null if the station has the level and charge. */
    public static Component cannot(MinecraftServer server, Post post, int level, float need) {
        // No station at all and a station without a core give the same message.
        if (post == null || post.core == null) {
            return Component.translatable("gui.shincolle:remote.nostation");
        }
        if (post.level < level) {
            return Component.translatable("gui.shincolle:remote.stationlevel", level);
        }
        // The 0.0001 margin lets a settle that lands just under a cost, such as 0.99999 against 1,
        // still pass; the message reports post.charge, which charge() has just updated.
        if (charge(server, post) + 0.0001f < need) {
            return Component.translatable("gui.shincolle:remote.nocharge",
                    Math.round(post.charge * 100), Math.round(need * 100));
        }
        // Null means the action may proceed: bring and recall ask for level 1, rescue for level 2.
        return null;
    }

    // === bring ===

    /** Start beaming a machine to the admiral. */
    public static boolean toMe(ServerPlayer p, Hangar.Site s) {
        // Steps run in order: gate, pad, one send per admiral, crystals, landing spot, then pay
        // and queue, so no cost is taken until every check has passed.
        MinecraftServer server = p.level().getServer();
        Post post = post(p);
        Component why = cannot(server, post, 1, SEND);
        // padLoaded runs only when the gate passed, and it loads the core's chunk before checking
        // the block.
        if (why == null && padLoaded(server, post) == null) {
            why = Component.translatable("gui.shincolle:remote.nostation");
        }
        if (why != null) {
            p.sendSystemMessage(why.copy().withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Only one pending send per admiral.
        for (Sending c : SENDING) {
            if (c.admiral().equals(p.getUUID())) {
                p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.busy")
                        .withStyle(ChatFormatting.YELLOW));
                return false;
            }
        }
        // Crystal cost depends on machine type and is separate from station charge.
        int cost = Teleporter.cost(Hangar.typeOf(s));
        if (p.getInventory().countItem(ModItems.ResoniteCrystal) < cost && !p.isCreative()) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.resonite", cost)
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Charge-and-beam plants it on a free spot near the player.
        ServerLevel level = p.level();
        // Battle.ground looks for landing ground around the player; when it finds none, the
        // player's own block is used.
        BlockPos spot = Battle.ground(level, p.getX(), p.getZ(), p.getBlockY(), 5, 12, 24, p);
        if (spot == null) spot = p.blockPosition();
        if (!p.isCreative()) take(p, ModItems.ResoniteCrystal, cost);
        // Charge and crystals are spent here, when the send starts, before tickSending knows
        // whether the transfer will succeed.
        post.charge -= SEND;
        dirty(server);
        // The countdown starts at SEND_TICKS, 100 ticks, and the landing point is the bottom
        // center of the chosen block.
        SENDING.add(new Sending(p.getUUID(), s.no, level, Vec3.atBottomCenterOf(spot), new int[]{SEND_TICKS}));
        level.playSound(null, spot, SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5f, 0.8f);
        // SEND_TICKS / 20 gives the 5 seconds shown to the player.
        p.sendSystemMessage(Component.translatable("chat.shincolle:station.sending", Hangar.machineName(s), SEND_TICKS / 20)
                .withStyle(ChatFormatting.AQUA));
        return true;
    }

    /** Bring-to-me charge: five seconds of column and portal particles at the landing spot. */
    private static final int SEND_TICKS = 100;

    /**
     * Counts down every queued send each tick and completes those that reach zero.
     */
    private static void tickSending(MinecraftServer server) {
        var it = SENDING.iterator();
        while (it.hasNext()) {
            Sending c = it.next();
            // SENDING is static and outlives a single server. Entries from another server are
            // dropped and never counted down here.
            if (c.level().getServer() != server) { it.remove(); continue; }
            // Pre-decrement, so the first tick yields 99 and the hundredth yields 0; after hurry
            // the next tick yields 0.
            int t = --c.ticks()[0];
            // Sparse beam every five ticks while charging.
            if (t % 5 == 0 && c.level().hasChunkAt(net.minecraft.core.BlockPos.containing(c.at()))) {
                // f rises from 0 to 1 as the countdown runs; at t = 50, f = 0.5 gives 14 end-rod
                // particles spread 1.1, 3.5 and 1.1.
                float f = 1f - t / (float) SEND_TICKS;
                c.level().sendParticles(ParticleTypes.END_ROD,
                        c.at().x, c.at().y + 1, c.at().z,
                        4 + (int) (f * 20), 0.6 + f, 2.0 + f * 3, 0.6 + f, 0.02);
                c.level().sendParticles(ParticleTypes.PORTAL,
                        c.at().x, c.at().y + 0.5, c.at().z, 20, 1.5, 0.5, 1.5, 0.5);
            }
            // The entry is removed before any completion work, so a failed send is not retried.
            if (t > 0) continue;
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(c.admiral());
            Hangar.Site s = null;
            // Finds the site by its number among the admiral's sites; if several match, the last
            // one wins.
            for (Hangar.Site o : Hangar.sites(server, c.admiral())) if (o.no == c.no()) s = o;
            // A site that is gone or no longer finished fails the send, with a message only if the
            // admiral is online.
            if (s == null || !s.done()) {
                if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.failed")
                        .withStyle(ChatFormatting.RED));
                continue;
            }
            // Yaw is the player's plus 180, or 0 when the admiral is offline.
            EntityBoss m = Hangar.transfer(server, c.admiral(), s, c.level(), c.at(),
                    p != null ? p.getYRot() + 180 : 0);
            // A null transfer ends this send without a message.
            if (m == null) continue;
            c.level().playSound(null, BlockPos.containing(c.at()), SoundEvents.END_PORTAL_SPAWN,
                    SoundSource.PLAYERS, 0.7f, 1.3f);
            // A brought machine follows the admiral right away.
            if (p != null) Hangar.followNow(p, s);
            if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:station.arrived", Hangar.machineName(s))
                    .withStyle(ChatFormatting.GREEN));
        }
    }

    // === recall ===

    /** Beam a machine home to the station. */
    public static boolean recall(ServerPlayer p, Hangar.Site s) {
        // Recall acts at once and is not queued; the gate asks for level 1 and RECALL charge.
        MinecraftServer server = p.level().getServer();
        Post post = post(p);
        Component why = cannot(server, post, 1, RECALL);
        Teleporter.Pad pad = null;
        // The pad is loaded only when the gate passed.
        if (why == null) pad = padLoaded(server, post);
        if (why == null && pad == null) {
            why = Component.translatable("gui.shincolle:remote.nostation");
        }
        // The pad must be large enough for the machine's type.
        if (why == null && !Teleporter.fits(pad, Hangar.typeOf(s))) {
            why = Component.translatable("chat.shincolle:teleporter.small",
                    Hangar.machineName(s), Teleporter.need(Hangar.typeOf(s)), Teleporter.need(Hangar.typeOf(s)));
        }
        if (why != null) {
            p.sendSystemMessage(why.copy().withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Charge is deducted before home runs.
        post.charge -= RECALL;
        dirty(server);
        home(server, p.getUUID(), s, post);
        p.sendSystemMessage(Component.translatable("chat.shincolle:station.recalled", Hangar.machineName(s))
                .withStyle(ChatFormatting.GREEN));
        return true;
    }

    /** The pad, loading the core's chunk first. */
    private static Teleporter.Pad padLoaded(MinecraftServer server, Post post) {
        // Null for a missing station, a missing core or an unknown dimension.
        if (post == null || post.core == null) return null;
        ServerLevel level = Hangar.level(server, post.dim);
        if (level == null) return null;
        // Block coordinates shifted right by 4 give chunk coordinates (x 100 gives chunk 6);
        // getChunk loads it, so the check in pad sees the block.
        level.getChunk(post.core.getX() >> 4, post.core.getZ() >> 4); // load the core's chunk
        return pad(server, post);
    }

    /** Beam a machine home to the core — used by recall and auto-rescue. */
    private static void home(MinecraftServer server, UUID admiral, Hangar.Site s, Post post) {
        // An unknown dimension ends the call without moving the machine.
        ServerLevel level = Hangar.level(server, post.dim);
        if (level == null) return;
        // The landing point is the center of the block above the core.
        Vec3 at = new Vec3(post.core.getX() + 0.5, post.core.getY() + 1, post.core.getZ() + 0.5);
        // A null transfer skips the sound and the hold.
        EntityBoss m = Hangar.transfer(server, admiral, s, level, at, 180);
        if (m == null) return;
        level.playSound(null, post.core, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.7f, 1.3f);
        // Home means held at the core.
        Hangar.setHold(server, admiral, s, post.core.above());
    }

    // === auto-rescue ===

    /** A dying machine is warped home if the station is level 2 and has the charge. */
    public static boolean save(EntityBoss m) {
        // A machine already queued reports success without spending charge again.
        if (SAVED.contains(m)) return true; // already queued
        // Needs an admiral and a server-side level to find the station.
        if (m.admiral() == null || !(m.level() instanceof ServerLevel sl)) return false;
        MinecraftServer server = sl.getServer();
        Post post = post(server, m.admiral());
        // Requires level 2 and one RESCUE of charge.
        if (cannot(server, post, 2, RESCUE) != null) return false;
        Hangar.Site s = Hangar.siteOf(server, m.admiral(), m.getUUID());
        // Only finished machines are rescued.
        if (s == null || !s.done()) return false;
        Teleporter.Pad pad = padLoaded(server, post);
        // The pad's chunk is loaded here, and the pad must fit the machine's type.
        if (pad == null || !Teleporter.fits(pad, Hangar.typeOf(s))) return false;
        // Charge is spent when the machine is queued; healing and transfer happen in tickSaved.
        post.charge -= RESCUE;
        dirty(server);
        SAVED.add(m); // healed and sent home on the next station tick
        return true;
    }

    private static void tickSaved(MinecraftServer server) {
        // Returns at once when nothing is queued.
        if (SAVED.isEmpty()) return;
        // Copying, then clearing, means anything added while this loop runs waits for the next
        // tick instead of changing the list being walked.
        List<EntityBoss> l = new ArrayList<>(SAVED);
        SAVED.clear();
        for (EntityBoss m : l) {
            // Machines from another server, removed ones and those without an admiral are dropped
            // here, since the queue was already cleared.
            if (m.level().getServer() != server || m.isRemoved() || m.admiral() == null) continue;
            Hangar.Site s = Hangar.siteOf(server, m.admiral(), m.getUUID());
            Post post = post(server, m.admiral());
            if (s == null || post == null) continue;
            // With max health 200 the machine is set to 60; with max health 2, 0.6 is raised to 1.
            m.setHealth(Math.max(1f, m.getMaxHealth() * SAVED_HEALTH));
            // Clearing the target drops its current fight before it goes home.
            m.setTarget(null);
            home(server, m.admiral(), s, post);
            ServerPlayer p = server.getPlayerList().getPlayer(m.admiral());
            if (p != null) {
                Notice.send(p, Component.translatable("chat.shincolle:station.saved.title"),
                        Component.translatable("chat.shincolle:station.saved", Hangar.machineName(s)),
                        null, 16765514);
                p.sendSystemMessage(Component.translatable("chat.shincolle:station.saved", Hangar.machineName(s))
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Collapse every send delay to one tick. */
    public static void hurry() {
        // Sets each countdown to 1, so the next tickSending brings them to 0 and completes all
        // pending sends; SAVED is untouched.
        for (Sending c : SENDING) c.ticks()[0] = 1;
    }
}
