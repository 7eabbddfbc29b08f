/*
 * Runs a player base's garrison: a leader entity, up to eight guard entities recorded as compound
 * tags in the plot's guard list, the guards' daily food drawn from a chest or barrel touching the
 * barracks room, and the leader's spoken requests. tick calls leader, roster, upkeep and ask in
 * that order on the owner's plot, and all of them read and write the same plot fields. recruit and
 * train are player actions that spend inventory items, change the same plot and mark the home data
 * dirty. The death listener that init registers removes a killed guard's entry and records its
 * name in the fallen list. dialog reads this state to fill a tag for the leader's dialog.
 */
package com.brirera.shincolle.story;

import com.brirera.shincolle.capability.SoldierData;
import com.brirera.shincolle.compat.LegacyMath;
import com.brirera.shincolle.entity.soldier.EntityBaseLeader;
import com.brirera.shincolle.entity.soldier.EntitySoldierMob;
import com.brirera.shincolle.entity.soldier.SoldierLook;
import com.brirera.shincolle.entity.soldier.SoldierNames;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.FactionHelper;
import com.brirera.shincolle.utility.OriginalsHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * The base barracks: a leader who arrives once, guards recruited and trained
 * by the owner, and their daily food taken from a pantry in the barracks room.
 */
public final class Barracks {

    /**
     * Holds only static members, so no instance is ever made.
     */
    private Barracks() {
    }

    /** Most guards a barracks can hold. */
    public static final int MAX = 8;
    /** Food a guard eats each day. */
    public static final int FOOD_EACH = 2;

    /**
     * Game ticks in one day; upkeep divides elapsed ticks by it, and ask uses it (or a quarter of
     * it) as the gap between requests.
     */
    private static final long DAY = 24000L;
    /** How long a guard must have existed before a lost one is replaced. */
    private static final long COMEBACK = 2400L;
    /**
     * Ticks between owe scheduling the leader and her being due to arrive.
     */
    private static final long LEADER_SOON = 600L;

    /** Training costs per rank: emeralds, iron ingots, resonite crystals. */
    public static final int[][] TRAIN = {
            {16, 16, 0},
            {32, 32, 8},
            {64, 0, 16},
    };

    /** Ask counts at which a request grows more urgent. */
    private static final int URGENT = 3;
    /**
     * From this many asks on, request uses its most urgent wording and ask colours the line gold.
     */
    private static final int VERY_URGENT = 10;

    /** What each beat should ask for, in order of how badly the town needs it. */
    public static final int NEED_NONE = -1;
    /**
     * need checks these in this order, and each value is also appended to the
     * "chat.shincolle:barracks.need." translation key.
     */
    public static final int NEED_FOOD = 0;
    public static final int NEED_PANTRY = 1;
    public static final int NEED_BEDS = 2;
    public static final int NEED_SOLDIERS = 3;

    /** How far from the centre a guard may roam before it is walked back. */
    private static final int ROAM = 20;

    /**
     * Registers the death listener, so it is meant to run once at startup; each call adds another
     * listener.
     */
    public static void init() {
        // Only soldier deaths on the server side are handled; everything else returns at once.
        ServerLivingEntityEvents.AFTER_DEATH.register((e, src) -> {
            if (!(e instanceof EntitySoldierMob)) {
                return;
            }
            Level world = e.level();
            if (!(world instanceof ServerLevel level)) {
                return;
            }
            // The owner comes back out of the "sc_guard_<uuid>" tag that guard() adds; only the
            // first such tag is handled, and a malformed UUID ends the handling.
            for (String t : e.entityTags()) {
                if (!t.startsWith("sc_guard_")) {
                    continue;
                }
                final UUID owner;
                try {
                    owner = UUID.fromString(t.substring("sc_guard_".length()));
                } catch (IllegalArgumentException x) {
                    return;
                }
                // A soldier with no plot, or one whose UUID is not on the roster, leaves the saved
                // data untouched.
                Home.Plot plot = Home.HomeData.get(level.getServer()).plot(owner);
                if (plot == null) {
                    return;
                }
                CompoundTag g = entry(plot, e);
                if (g == null) {
                    return;
                }
                // Report it before forgetting it; the name is all that is left.
                plot.guards.remove(g);
                // fallen is kept newest first and trimmed to MAX names: a ninth death puts its
                // name at index 0 and drops the one pushed to index 8.
                plot.fallen.add(0, StringTag.valueOf(g.getStringOr("Name", "?")));
                while (plot.fallen.size() > MAX) {
                    plot.fallen.remove(plot.fallen.size() - 1);
                }
                Home.HomeData.get(level.getServer()).setDirty();
                ServerPlayer p = level.getServer().getPlayerList().getPlayer(owner);
                if (p != null) {
                    p.sendSystemMessage(
                            Component.translatable("chat.shincolle:barracks.fell", g.getStringOr("Name", "?"))
                                    .withStyle(ChatFormatting.RED));
                }
                return;
            }
        });
    }

    /** How many may live here: one guard per two beds, at most MAX. */
    public static int capacity(Home.Plot plot) {
        // works[0] is halved and capped: 5 gives 2 guards, 17 gives min(8, 8) = 8, and 0 or 1
        // gives none.
        return Math.min(MAX, plot.works[0] / 2);
    }

    /** Guard level, raised by training. */
    public static int level(Home.Plot plot) {
        // training is clamped to 0..3, giving levels 20, 40, 60 or 80; training 2 gives 60.
        return 20 + 20 * Math.max(0, Math.min(3, plot.training));
    }

    /** Each guard already present raises the price of the next. */
    public static int recruitCost(Home.Plot plot) {
        // Costs 6 emeralds with no guards, and 6 + 3 * 3 = 15 with three.
        return 6 + 3 * plot.guards.size();
    }

    /** Schedules the leader's arrival if she is not there and not yet due. */
    static void owe(Home.Plot plot, long now) {
        // Only sets a time when none is pending, so repeated calls do not keep pushing the arrival
        // later.
        if (plot.leader == null && plot.leaderAt <= 0L) {
            plot.leaderAt = now + LEADER_SOON;
        }
    }

    /**
     * Finds a roster entry by matching the entity's UUID string against "Id" and returns that
     * compound itself, so callers can remove or edit it in place.
     */
    static CompoundTag entry(Home.Plot plot, Entity e) {
        String id = e.getUUID().toString();
        for (int i = 0; i < plot.guards.size(); i++) {
            if (id.equals(plot.guards.getCompoundOrEmpty(i).getStringOr("Id", ""))) {
                return plot.guards.getCompoundOrEmpty(i);
            }
        }
        return null;
    }

    /**
     * leader runs first, roster then adopts or cuts guards before upkeep counts mouths, and ask
     * comes last so this tick's hunger and roster decide what is asked for.
     */
    static void tick(ServerPlayer p, Home.Plot plot, BaseWorks.Survey s, long now) {
        leader(p, plot, now);
        roster(p, plot, s, now);
        upkeep(p, plot, s, now);
        ask(p, plot, s, now);
    }

    /** The leader: arrives once when due, and is replaced if she goes missing. */
    private static void leader(ServerPlayer p, Home.Plot plot, long now) {
        ServerLevel level = p.level();
        if (plot.leader == null) {
            // A leaderAt of zero or less means no arrival is scheduled.
            if (plot.leaderAt <= 0L || now < plot.leaderAt) {
                return;
            }
            // Only while the owner is near the plot and free.
            if (p.blockPosition().distSqr(plot.center()) > 1600.0D) {
                return;
            }
            if (!Visits.free(p)) {
                return;
            }
            // leaderAt is cleared before the leader is made, so this arrival is never retried; if
            // the world refuses her below, a new arrival waits for owe to schedule one.
            plot.leaderAt = 0L;
            EntityBaseLeader l = make(level, plot, p.getUUID());
            if (l == null) {
                return;
            }
            // Delivered by transport when possible; otherwise she appears at home.
            if (!Transport.deliver(level, plot.faction, l, home(level, plot))) {
                l.snapTo(home(level, plot).getX() + 0.5, home(level, plot).getY(),
                        home(level, plot).getZ() + 0.5, 0f, 0f);
                if (!level.addFreshEntity(l)) {
                    plot.leader = null;
                    return;
                }
                OriginalsHelper.lightBeam(level, l.getX(), l.getY(), l.getZ(), true);
            }
            Notice.send(p,
                    Component.translatable("chat.shincolle:barracks.leader", l.getDisplayName()),
                    Component.translatable("chat.shincolle:barracks.leader.line"), l,
                    plot.faction == FactionHelper.ABYSSAL ? 0xE04050 : 0x5AA0FF);
            p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.leader", l.getDisplayName())
                    .withStyle(ChatFormatting.GOLD));
            return;
        }

        // plot.leader holds the UUID string that make stored.
        Entity e = level.getEntity(UUID.fromString(plot.leader));
        if (e != null) {
            // Seen alive and loaded, so the miss count starts over.
            plot.leaderLost = 0;
            unstuck(e);
            return;
        }

        // Missing while her home is around: after two checks she is remade there.
        BlockPos home = home(level, plot);
        // Misses count only while Settlement.around reports the home spot, so an unloaded area
        // does not cause a remake.
        if (!Settlement.around(level, home)) {
            return;
        }
        // The first miss is only counted; the second miss in a row remakes her at home.
        if (++plot.leaderLost < 2) {
            return;
        }
        EntityBaseLeader l = make(level, plot, p.getUUID());
        if (l == null) {
            return;
        }
        l.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0f, 0f);
        if (!level.addFreshEntity(l)) {
            plot.leader = null;
        }
        plot.leaderLost = 0;
    }

    /**
     * Reuses the stored look so a remade leader looks the same; the first time, a look is drawn
     * from a Random seeded by the world random and stored. plot.leader takes the new UUID before
     * the entity is added to the world.
     */
    private static EntityBaseLeader make(ServerLevel level, Home.Plot plot, UUID owner) {
        EntityBaseLeader l = new EntityBaseLeader(level);
        long look = plot.leaderLook != 0L ? plot.leaderLook
                : SoldierLook.random(new Random(level.getRandom().nextLong()), plot.faction);
        plot.leaderLook = look;
        l.setSpawnFaction(plot.faction);
        l.setLookWorldgen(look);
        l.addTag(Battle.garrisonTag(plot.faction));
        l.addTag("sc_baseleader_" + owner);
        l.settle(owner, home(level, plot), "leader", "");
        l.setPersistenceRequired();
        plot.leader = l.getUUID().toString();
        return l;
    }

    /** Where the leader stands, relative to the home frame. */
    private static BlockPos home(ServerLevel level, Home.Plot plot) {
        // A fixed offset within the home frame, shared by the arrival, the remake and settle.
        return Home.frame(level, plot).at(-3, 0, 4);
    }

    // ------------------------------------------------------------------
    //  The army
    // ------------------------------------------------------------------

    private static void roster(ServerPlayer p, Home.Plot plot, BaseWorks.Survey s, long now) {
        // Keeps the roster in line with the world: adopts stray tagged guards, trims over
        // capacity, keeps loaded guards in range, and replaces missing ones.
        ServerLevel level = p.level();
        String tag = "sc_guard_" + p.getUUID();
        int cap = capacity(plot);
        int lv = level(plot);

        // Adopt tagged guards nearby that are not on the roster; any beyond capacity leave.
        Set<String> ids = new HashSet<>();
        // UUIDs already on the roster, so adoption skips them.
        for (int i = 0; i < plot.guards.size(); i++) {
            ids.add(plot.guards.getCompoundOrEmpty(i).getStringOr("Id", ""));
        }
        // Looks in a box around the centre widened by the base area plus 24 for living soldiers
        // that carry this owner's guard tag.
        List<EntitySoldierMob> here = level.getEntitiesOfClass(EntitySoldierMob.class,
                new AABB(plot.center()).inflate(BaseWorks.area(plot) + 24),
                    em -> em.isAlive() && em.entityTags().contains(tag));
        for (EntitySoldierMob m : here) {
            if (ids.contains(m.getUUID().toString())) {
                continue;
            }
            // An adopted guard gets a new entry stamped with now, so its replacement wait counts
            // from adoption.
            if (plot.guards.size() < cap) {
                CompoundTag g = new CompoundTag();
                g.putString("Id", m.getUUID().toString());
                g.putLong("Look", m.getLook());
                g.putString("Name", SoldierNames.get(m.getLook()));
                g.putLong("MadeAt", now);
                plot.guards.add(g);
                ids.add(m.getUUID().toString());
            } else {
                // A tagged guard with no free place is removed with a puff.
                leave(level, m);
            }
        }

        // Over capacity the newest guards lose their beds, unless the base moved recently.
        boolean moved = plot.movedAt > 0L && now - plot.movedAt < 72000L;
        while (!moved && plot.guards.size() > cap) {
            // Entries are appended on recruit or adoption, so the last one is the newest.
            CompoundTag g = plot.guards.getCompoundOrEmpty(plot.guards.size() - 1);
            plot.guards.remove(plot.guards.size() - 1);
            Entity e = entity(level, g);
            if (e != null) {
                leave(level, e);
            }
            p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.nobed", g.getStringOr("Name", "?"))
                    .withStyle(ChatFormatting.YELLOW));
        }

        // Guards gather at the barracks, else above the first work site, else at the centre.
        BlockPos home = s.barracks != null ? s.barracks
                : (plot.workAt[0] != 0 ? BlockPos.of(plot.workAt[0]).above() : plot.center());

        // Loaded living guards are refreshed and kept near home; entries whose entity is missing
        // or dead move towards replacement.
        for (int i = 0; i < plot.guards.size(); i++) {
            CompoundTag g = plot.guards.getCompoundOrEmpty(i);
            Entity e = entity(level, g);
            if (e instanceof EntitySoldierMob m) {
                // Clearing "Lost" means only misses in a row count towards a replacement.
                g.remove("Lost");
                m.forceLevel(lv);
                m.setMedal(EntitySoldierMob.medalOfTraining(plot.training));

                int roam = roam(plot);
                m.setHomeTo(plot.center(), roam);
                // With area 30, roam is 20: an idle guard more than 38 blocks from the centre is
                // teleported home, and one more than 24 blocks away walks back.
                double d2 = m.distanceToSqr(
                        plot.center().getX() + 0.5, plot.center().getY(), plot.center().getZ() + 0.5);
                // Idle guards far outside the area are teleported back; outside roam range they walk back.
                if (m.getTarget() == null && d2 > (BaseWorks.area(plot) + 8) * (BaseWorks.area(plot) + 8)) {
                    m.teleportTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5);
                } else if (m.getTarget() == null && d2 > (roam + 4) * (roam + 4)) {
                    m.getNavigation().moveTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5, 0.9);
                }
                unstuck(m);

                // Hungry guards are weakened.
                if (plot.hungry > 0) {
                    // Weakness lasts 200 ticks and is applied again on each roster pass while
                    // hungry is above zero.
                    m.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 200, 0, false, true));
                }
            } else {
                // Missing while home is around: after two checks, and once old enough,
                // a replacement with the same look takes the entry.
                if (!Settlement.around(level, home)) {
                    continue;
                }
                int lost = g.getIntOr("Lost", 0) + 1;
                g.putInt("Lost", lost);
                // Needs the second miss in a row and COMEBACK ticks since MadeAt: a guard made at
                // 1000 can be replaced from 3400 on.
                if (lost >= 2 && now - g.getLongOr("MadeAt", 0L) >= COMEBACK) {
                    // fresh is false, so the stored look goes through setLookWorldgen; the entry
                    // takes the new UUID and time before the entity is added.
                    EntitySoldierMob replacement = guard(level, plot, p.getUUID(), g.getLongOr("Look", 0L), false);
                    g.putString("Id", replacement.getUUID().toString());
                    g.putLong("MadeAt", now);
                    g.remove("Lost");
                    replacement.snapTo(home.getX() + 0.5, home.getY(), home.getZ() + 0.5,
                            level.getRandom().nextFloat() * 360f, 0f);
                    if (level.addFreshEntity(replacement)) {
                        replacement.forceLevel(lv);
                    }
                }
            }
        }
    }

    /** Roam range: the base area, capped at ROAM. */
    public static int roam(Home.Plot plot) {
        // With area 12 the roam is 12; with area 30 it is capped at 20.
        return Math.min(BaseWorks.area(plot), ROAM);
    }

    /** Lifts a living entity stuck in a wall to the surface above it. */
    static void unstuck(Entity e) {
        // Only living entities that report being inside a block are moved.
        if (!(e instanceof LivingEntity l) || !l.isInWall()) {
            return;
        }
        int x = e.getBlockX();
        int z = e.getBlockZ();
        // The top of the motion-blocking heightmap, ignoring leaves, at the entity's column.
        int y = e.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        e.teleportTo(x + 0.5, y, z + 0.5);
    }

    private static Entity entity(ServerLevel level, CompoundTag g) {
        // An empty "Id" returns before UUID.fromString is reached.
        String id = g.getStringOr("Id", "");
        if (id.isEmpty()) {
            return null;
        }
        Entity e = level.getEntity(UUID.fromString(id));
        // A loaded but dead entity counts as missing.
        return e != null && e.isAlive() ? e : null;
    }

    /** Removes the loaded guards and the leader from the world. */
    static void uproot(ServerLevel level, Home.Plot plot) {
        // Only loaded entities are removed; the roster entries and plot.leader are left as they
        // are.
        for (int i = 0; i < plot.guards.size(); i++) {
            Entity e = entity(level, plot.guards.getCompoundOrEmpty(i));
            if (e != null) {
                leave(level, e);
            }
        }
        if (plot.leader != null) {
            Entity e = level.getEntity(UUID.fromString(plot.leader));
            if (e != null) {
                leave(level, e);
            }
        }
    }

    private static void leave(ServerLevel level, Entity e) {
        level.sendParticles(ParticleTypes.POOF, e.getX(), e.getY() + 0.8, e.getZ(),
                12, 0.3, 0.5, 0.3, 0.02);
        // discard removes the entity without a death, so the death listener does not record it as
        // fallen.
        e.discard();
    }

    private static EntitySoldierMob guard(ServerLevel level, Home.Plot plot, UUID owner, long look, boolean fresh) {
        // Builds a guard that is not yet in the world; callers place it and add it. Its owner tag
        // is what roster's search and the death listener look for.
        EntitySoldierMob m = new EntitySoldierMob(level);
        m.setSpawnFaction(plot.faction);
        // Recruits (fresh) take setLook; replacements take setLookWorldgen, the same call make
        // uses for the leader.
        if (fresh) {
            m.setLook(look);
        } else {
            m.setLookWorldgen(look);
        }
        m.addTag(Battle.garrisonTag(plot.faction));
        m.addTag("sc_guard_" + owner);
        m.setPersistenceRequired();
        return m;
    }

    // ------------------------------------------------------------------
    //  Upkeep
    // ------------------------------------------------------------------

    private static void upkeep(ServerPlayer p, Home.Plot plot, BaseWorks.Survey s, long now) {
        // With no guards, fedAt follows now, so a first recruit is not billed for past days.
        if (plot.guards.isEmpty()) {
            plot.fedAt = now;
            plot.hungry = 0;
            return;
        }
        // A zero fedAt means never set; counting starts now.
        if (plot.fedAt == 0L) {
            plot.fedAt = now;
        }
        // At most three days are charged: 50000 ticks since feeding gives 2. fedAt then jumps to
        // now, so the leftover 2000 ticks are not carried over.
        int days = (int) Math.min(3, (now - plot.fedAt) / DAY);
        if (days <= 0) {
            return;
        }
        plot.fedAt = now;

        // The pantry is found once; each charged day asks FOOD_EACH per guard, so 3 guards need 6.
        // Food taken on a short day stays taken, yet the day still counts as hungry.
        Container pantry = pantry(p.level(), s);
        for (int d = 0; d < days; d++) {
            int need = FOOD_EACH * plot.guards.size();
            int got = pantry == null ? 0 : take(pantry, need);
            if (got >= need) {
                plot.hungry = 0;
            } else {
                plot.hungry++;
            }
        }

        if (plot.hungry > 0) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.hungry", plot.hungry)
                    .withStyle(ChatFormatting.RED));
        }
        // After three hungry days the newest guard deserts.
        if (plot.hungry >= 3 && !plot.guards.isEmpty()) {
            CompoundTag g = plot.guards.getCompoundOrEmpty(plot.guards.size() - 1);
            plot.guards.remove(plot.guards.size() - 1);
            Entity e = entity(p.level(), g);
            if (e != null) {
                leave(p.level(), e);
            }
            p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.deserted", g.getStringOr("Name", "?"))
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Walks the slots in order and takes any item with a food component, one per item: needing 6
     * with 4 bread then 5 apples takes 4 bread and 2 apples.
     */
    private static int take(Container c, int need) {
        int got = 0;
        for (int i = 0; i < c.getContainerSize() && got < need; i++) {
            ItemStack st = c.getItem(i);
            // Only food counts.
            if (st.isEmpty() || !st.has(DataComponents.FOOD)) {
                continue;
            }
            int n = Math.min(need - got, st.getCount());
            st.shrink(n);
            got += n;
        }
        if (got > 0) {
            c.setChanged();
        }
        return got;
    }

    /**
     * Counts every food item across all slots; dialog divides this by the daily need.
     */
    private static int food(Container c) {
        int n = 0;
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (!st.isEmpty() && st.has(DataComponents.FOOD)) {
                n += st.getCount();
            }
        }
        return n;
    }

    /**
     * The first chest or barrel in a loaded chunk that touches the barracks
     * room, or null if there is none.
     */
    public static Container pantry(ServerLevel level, BaseWorks.Survey s) {
        // The barracks room must be known and non-empty, or there is no pantry.
        if (s.barracks == null) {
            return null;
        }
        Set<Long> room = BaseWorks.room(level, s.barracks);
        if (room == null || room.isEmpty()) {
            return null;
        }
        // Bounding box of the room in x and z, used to limit which chunks are searched.
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (long pos : room) {
            BlockPos q = BlockPos.of(pos);
            x0 = Math.min(x0, q.getX());
            z0 = Math.min(z0, q.getZ());
            x1 = Math.max(x1, q.getX());
            z1 = Math.max(z1, q.getZ());
        }
        // The box is widened by one block so containers just outside the room count; >> 4 floors
        // to chunk coordinates, so x0 = -1 searches from chunk (-2 >> 4) = -1.
        for (int cx = (x0 - 1) >> 4; cx <= ((x1 + 1) >> 4); cx++) {
            for (int cz = (z0 - 1) >> 4; cz <= ((z1 + 1) >> 4); cz++) {
                // Only chunks that are already loaded.
                LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
                if (ch == null) {
                    continue;
                }
                for (BlockEntity be : ch.getBlockEntities().values()) {
                    // Only chests and barrels qualify, and only if they are also containers.
                    if (!(be instanceof ChestBlockEntity) && !(be instanceof BarrelBlockEntity)) {
                        continue;
                    }
                    if (!(be instanceof Container c)) {
                        continue;
                    }
                    // The container must share a face with a room block; the first match in the
                    // chunks' block-entity order is returned.
                    for (Direction d : Direction.values()) {
                        if (room.contains(be.getBlockPos().relative(d).asLong())) {
                            return c;
                        }
                    }
                }
            }
        }
        return null;
    }

    // ------------------------------------------------------------------
    //  What the town is asking for
    // ------------------------------------------------------------------

    /** What would help most, in order; {@code NEED_NONE} means nothing. */
    public static int need(Home.Plot plot, boolean pantry) {
        // Without a leader nobody asks, whatever the state.
        if (plot.leader == null) {
            return NEED_NONE;
        }
        if (plot.hungry > 0) {
            return NEED_FOOD;
        }
        if (!plot.guards.isEmpty() && !pantry) {
            return NEED_PANTRY;
        }
        // No place at all means fewer than two in works[0].
        if (capacity(plot) == 0) {
            return NEED_BEDS;
        }
        if (plot.guards.size() < capacity(plot)) {
            return NEED_SOLDIERS;
        }
        return NEED_NONE;
    }

    /**
     * The leader asks for the current need: at most once a day, or once every
     * quarter day when the owner has not looked in recently.
     */
    private static void ask(ServerPlayer p, Home.Plot plot, BaseWorks.Survey s, long now) {
        // A change of need restarts the ask count, so the wording starts calm again.
        int n = need(plot, pantry(p.level(), s) != null);
        if (n != plot.needKind) {
            plot.needKind = n;
            plot.needAsked = 0;
        }
        if (n == NEED_NONE) {
            return;
        }

        // arrived is true when lookedAt is more than 600 ticks behind now.
        boolean arrived = now - plot.lookedAt > 600L;
        // Asks once a DAY, or after a quarter DAY when arrived: last asked at 10000, it asks again
        // at 16000 only if arrived, otherwise at 34000.
        if (now - plot.needAskedAt < DAY && !(arrived && now - plot.needAskedAt >= DAY / 4)) {
            return;
        }
        plot.needAskedAt = now;
        plot.needAsked++;

        // Food requests, and any request asked ten times or more, are gold; the rest are aqua.
        p.sendSystemMessage(request(plot).copy().withStyle(plot.needAsked < VERY_URGENT && n != NEED_FOOD
                ? ChatFormatting.AQUA : ChatFormatting.GOLD));
    }

    /**
     * The leader's line for the current need, with the numbers inside; its
     * wording grows more urgent the more often it has been asked.
     */
    public static Component request(Home.Plot plot) {
        // Returns null when nothing is needed, so callers must check before using the line.
        int n = plot.needKind;
        if (n == NEED_NONE) {
            return null;
        }
        // Ask counts 0 to 2 give wording 1, 3 to 9 give 2, and 10 or more give 3.
        int u = plot.needAsked >= VERY_URGENT ? 3 : plot.needAsked >= URGENT ? 2 : 1;
        // Soldiers get the free places and the next price; every other need gets the garrison's
        // daily food.
        Component what = n == NEED_SOLDIERS
                ? Component.translatable("chat.shincolle:barracks.need." + n,
                        capacity(plot) - plot.guards.size(), recruitCost(plot))
                : Component.translatable("chat.shincolle:barracks.need." + n, FOOD_EACH * plot.guards.size());
        return Component.translatable("chat.shincolle:guide.say",
                Component.translatable("entity.shincolle.entitybaseleader"),
                Component.translatable("chat.shincolle:project.ask." + u, what));
    }

    // ------------------------------------------------------------------
    //  Recruiting and training
    // ------------------------------------------------------------------

    /** Recruits a guard, paid in emeralds from the player's inventory. */
    public static boolean recruit(ServerPlayer p) {
        // Needs a built plot with a leader, a free place and a fed settlement, and these are
        // checked in that order before any payment.
        Home.Plot plot = Home.plot(p);
        if (plot == null || plot.stage != Home.BUILT || plot.leader == null) {
            return false;
        }
        if (plot.guards.size() >= capacity(plot)) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.full", capacity(plot))
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // Not while the settlement is short of food.
        if (!BaseWorks.fed(plot)) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:work.nofood",
                            BaseWorks.people(plot), BaseWorks.food(plot)).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        int cost = recruitCost(plot);
        // Creative players skip both the emerald check and the payment.
        if (!p.isCreative() && p.getInventory().countItem(Items.EMERALD) < cost) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.cost", cost)
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (!p.isCreative()) {
            pay(p, Items.EMERALD, cost);
        }

        ServerLevel level = p.level();
        long now = level.getServer().overworld().getGameTime();
        // The look comes from SoldierData, and the name shown everywhere is derived from it.
        long look = SoldierData.get(level.getServer())
                .newLook(LegacyMath.random(level.getRandom()), plot.faction, -1);
        EntitySoldierMob m = guard(level, plot, p.getUUID(), look, true);
        CompoundTag g = new CompoundTag();
        g.putString("Id", m.getUUID().toString());
        g.putLong("Look", look);
        g.putString("Name", SoldierNames.get(look));
        g.putLong("MadeAt", now);
        // The entry is added before spawning and removed again if the world refuses the guard.
        plot.guards.add(g);
        // Spawned beside the leader, or at the centre if she is not loaded.
        Entity l = level.getEntity(UUID.fromString(plot.leader));
        // Placed one block further along z than the leader, or the centre, with a random facing.
        BlockPos at = l != null ? l.blockPosition() : plot.center();
        m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 1.5, level.getRandom().nextFloat() * 360f, 0f);
        if (!level.addFreshEntity(m)) {
            plot.guards.remove(g);
            return false;
        }
        // The level is forced only once the guard is in the world.
        m.forceLevel(level(plot));

        level.sendParticles(ParticleTypes.END_ROD, m.getX(), m.getY() + 1.0, m.getZ(), 15, 0.3, 0.6, 0.3, 0.02);
        level.playSound(null, m.getX(), m.getY(), m.getZ(), SoundEvents.ARMOR_EQUIP_IRON.value(),
                SoundSource.NEUTRAL, 1f, 1f);
        p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.recruited",
                        g.getStringOr("Name", "?"), plot.guards.size(), capacity(plot))
                .withStyle(ChatFormatting.GREEN));
        // Marks the saved home data as changed, so the new roster entry is stored.
        Home.HomeData.get(level.getServer()).setDirty();
        return true;
    }

    /** Raises the whole garrison one training rank, for the cost of that rank. */
    public static boolean train(ServerPlayer p) {
        Home.Plot plot = Home.plot(p);
        // training indexes TRAIN, so once it reaches the table's length no further rank exists.
        if (plot == null || plot.leader == null || plot.training >= TRAIN.length) {
            return false;
        }
        // The row for the current rank: training 1 costs 32 emeralds, 32 iron ingots and 8
        // resonite crystals.
        int[] c = TRAIN[plot.training];
        if (!p.isCreative() && (p.getInventory().countItem(Items.EMERALD) < c[0]
                || p.getInventory().countItem(Items.IRON_INGOT) < c[1]
                || p.getInventory().countItem(ModItems.ResoniteCrystal) < c[2])) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.traincost", cost(plot.training))
                    .withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (!p.isCreative()) {
            pay(p, Items.EMERALD, c[0]);
            pay(p, Items.IRON_INGOT, c[1]);
            pay(p, ModItems.ResoniteCrystal, c[2]);
        }
        // Raising training first makes level() give the new value: from 40 to 60 when going from 1
        // to 2.
        plot.training++;

        ServerLevel level = p.level();
        for (int i = 0; i < plot.guards.size(); i++) {
            Entity e = entity(level, plot.guards.getCompoundOrEmpty(i));
            if (e instanceof EntitySoldierMob m) {
                // Only loaded guards change now; the others get the new level from roster when
                // they are next found.
                m.forceLevel(level(plot));
            }
        }
        p.sendSystemMessage(Component.translatable("chat.shincolle:barracks.trained",
                rankName(plot.training), level(plot)).withStyle(ChatFormatting.GREEN));
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(),
                SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, SoundSource.PLAYERS, 0.8f, 1.2f);
        Home.HomeData.get(level.getServer()).setDirty();
        return true;
    }

    /**
     * Takes from inventory slots in order until n items are gone; callers check the counts
     * beforehand.
     */
    private static void pay(ServerPlayer p, Item item, int n) {
        for (int i = 0; i < p.getInventory().getContainerSize() && n > 0; i++) {
            ItemStack st = p.getInventory().getItem(i);
            if (st.is(item)) {
                int k = Math.min(n, st.getCount());
                st.shrink(k);
                n -= k;
            }
        }
    }

    /**
     * Lists the next rank's price by item name, leaving out zero amounts (rank 2 has no iron);
     * past the last rank it is empty.
     */
    public static Component cost(int training) {
        if (training >= TRAIN.length) {
            return Component.empty();
        }
        int[] c = TRAIN[training];
        MutableComponent m = Component.empty()
                .append(Component.literal(c[0] + " ")).append(new ItemStack(Items.EMERALD).getHoverName());
        if (c[1] > 0) {
            m.append(", ").append(Component.literal(c[1] + " "))
                    .append(new ItemStack(Items.IRON_INGOT).getHoverName());
        }
        if (c[2] > 0) {
            m.append(", ").append(Component.literal(c[2] + " "))
                    .append(new ItemStack(ModItems.ResoniteCrystal).getHoverName());
        }
        return m;
    }

    public static Component rankName(int training) {
        // Clamps to 0..3 so any training value maps to an existing rank key.
        return Component.translatable("gui.shincolle:barracks.rank." + Math.max(0, Math.min(3, training)));
    }

    /** Fills the leader's dialog data; other leaders only get a short line. */
    public static void dialog(ServerPlayer p, Entity npc, CompoundTag t) {
        Home.Plot plot = Home.plot(p);
        // Only the leader stored on the speaking player's own plot gets the full report.
        boolean hers = plot != null && plot.leader != null && plot.leader.equals(npc.getUUID().toString());

        t.putString("Title", StoryHelper.json(Component.translatable("dialog.shincolle:barracks.title")));
        if (!hers) {
            t.putString("Line", StoryHelper.json(Component.translatable("dialog.shincolle:barracks.other")));
            return;
        }

        // The survey is taken fresh here, so the pantry reflects the world as it is now.
        BaseWorks.Survey s = BaseWorks.survey(p.level(), plot);
        Container pantry = pantry(p.level(), s);
        int foods = pantry == null ? 0 : food(pantry);
        int eat = FOOD_EACH * plot.guards.size();
        // With a pantry and guards, food is shown in days: 13 items with 3 guards eating 6 shows
        // 2. With no guards, the raw count is shown instead.
        MutableComponent line = Component.translatable("dialog.shincolle:barracks.state",
                plot.guards.size(), capacity(plot), rankName(plot.training),
                pantry == null ? Component.translatable("dialog.shincolle:barracks.nopantry")
                        : (eat == 0 ? Component.translatable("dialog.shincolle:barracks.food", foods)
                        : Component.translatable("dialog.shincolle:barracks.days", foods / Math.max(1, eat))))
                .copy();
        int n = need(plot, pantry != null);
        if (n != NEED_NONE) {
            Component what = n == NEED_SOLDIERS
                    ? Component.translatable("chat.shincolle:barracks.need." + n,
                            capacity(plot) - plot.guards.size(), recruitCost(plot))
                    : Component.translatable("chat.shincolle:barracks.need." + n, eat);
            // Always uses the calmest wording, whatever the ask count.
            line.append(" ").append(Component.translatable("chat.shincolle:project.ask.1", what));
        }
        t.putString("Line", StoryHelper.json(line));

        MutableComponent names = Component.empty();
        for (int i = 0; i < plot.guards.size(); i++) {
            if (i > 0) {
                names.append(", ");
            }
            names.append(plot.guards.getCompoundOrEmpty(i).getStringOr("Name", "?"));
        }
        t.putString("Guards", StoryHelper.json(names));

        // Names of the fallen, newest first.
        MutableComponent fell = Component.empty();
        for (int i = 0; i < plot.fallen.size(); i++) {
            if (i > 0) {
                fell.append(", ");
            }
            fell.append(plot.fallen.getStringOr(i, "?"));
        }
        if (!plot.fallen.isEmpty()) {
            t.putString("Fallen", StoryHelper.json(fell));
        }

        // The values the dialog uses for its recruit and train actions.
        t.putInt("RecruitCost", recruitCost(plot));
        t.putBoolean("CanRecruit", plot.guards.size() < capacity(plot));
        t.putBoolean("CanTrain", plot.training < TRAIN.length);
        // Shows the next rank's name and price; rankName clamps a too-high rank, and cost is empty
        // once maxed.
        t.putString("TrainCost", StoryHelper.json(Component.translatable("gui.shincolle:barracks.train",
                rankName(plot.training + 1), cost(plot.training))));
    }
}
