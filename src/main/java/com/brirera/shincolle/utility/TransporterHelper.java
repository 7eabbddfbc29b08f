/*
 * Runs the server side of Transport Master machines, which hold owned ship entities as saved NBT
 * capsules. Each machine is recorded in TransporterData under its owner's UUID and a
 * dimension-plus-position key. The block callbacks add, upgrade or remove these records. Client
 * ACTION packets pass through act, which stores ships, queues a summon or recalls ships, and
 * always ends by sending a DATA packet built from the player's machines. Queued summons sit in the
 * static CALLS list and count down at the end of each server tick. A capsule's pending flag marks
 * it as queued, and breaking or dismantling a machine drops its queued calls. initServer must run
 * before any of this takes effect.
 */
package com.brirera.shincolle.utility;

import com.brirera.shincolle.capability.OriginalsData;
import com.brirera.shincolle.capability.TransporterData;
import com.brirera.shincolle.compat.LegacyEffects;
import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.compat.net.PacketByteBufs;
import com.brirera.shincolle.compat.net.ServerPlayNetworking;
import com.brirera.shincolle.entity.PlayableShipEntity;
import com.brirera.shincolle.entity.soldier.EntityMaleOriginal;
import com.brirera.shincolle.entity.soldier.ISoldier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntitySpawnRequest;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Transport Master machines: owner-bound storage, storing nearby DMs, timed summon, DM recall. */
public final class TransporterHelper
{
    /**
     * Channel for server-to-client packets that carry the NBT built by build.
     */
    public static final Identifier DATA = Identifier.fromNamespaceAndPath("shincolle", "transporter_data");
    /**
     * Channel for client-to-server packets: action kind, machine index, capsule index and a packed
     * block position, read in that order by the receiver.
     */
    public static final Identifier ACTION = Identifier.fromNamespaceAndPath("shincolle", "transporter_action");
    /** ACTION kinds */
    public static final int ACT_OPEN = 0, ACT_SUMMON = 1, ACT_STORE = 2, ACT_RECALL = 3;
    /** Capsule capacity per machine level */
    public static final int[] CAPACITY = {0, 3, 6, 10};
    /** Summon charge seconds per machine level */
    public static final int[] SUMMON_SECONDS = {10, 10, 6, 3};
    /** Max TM level */
    public static final int MAX_LEVEL = 3;

    private TransporterHelper() {}

    /**
     * One queued summon: the requesting player, the machine and capsule it draws from, and a
     * countdown in ticks.
     */
    private static final class Call
    {
        UUID player;
        TransporterData.Machine machine;
        TransporterData.Capsule capsule;
        /**
         * ticks counts down from total; total is kept so the particle height can scale with
         * progress.
         */
        int ticks, total;
    }

    /**
     * Changed by tick, summon, broken and dismantled; the packet receiver passes work to the
     * server thread through server.execute before it reaches summon.
     */
    private static final List<Call> CALLS = new ArrayList<>();

    /**
     * Registers the tick countdown, wrapped in SafeTick, and the ACTION receiver. The buffer is
     * read on the receiving thread and act is deferred to the server thread.
     */
    public static void initServer()
    {
        ServerTickEvents.END_SERVER_TICK.register(s -> SafeTick.run("transporter", () -> tick(s)));
        ServerPlayNetworking.registerGlobalReceiver(ACTION, (server, player, handler, buf, sender) -> {
            int action = buf.readVarInt();
            int machine = buf.readVarInt();
            int capsule = buf.readVarInt();
            // pos is used only by the default branch of act; Long.MIN_VALUE there means no
            // position.
            long pos = buf.readLong();
            server.execute(() -> act(player, action, machine, capsule, pos));
        });
    }

    /**
     * Dimension key string, paired with a block position to look up a machine.
     */
    private static String dim(ServerLevel level)
    {
        return level.dimension().identifier().toString();
    }

    // ---------------- block lifecycle ----------------

    public static void placed(ServerLevel level, BlockPos pos, Player owner, int lv)
    {
        // Without an owner nothing is bound, and a placement where a record already exists keeps
        // the old record.
        if (owner == null) return;
        TransporterData d = TransporterData.get(level.getServer());
        if (d.at(dim(level), pos) == null) d.add(owner.getUUID(), dim(level), pos, lv);
    }

    public static void upgraded(ServerLevel level, BlockPos pos, int lv)
    {
        TransporterData d = TransporterData.get(level.getServer());
        Map.Entry<UUID, TransporterData.Machine> e = d.at(dim(level), pos);
        if (e == null) return;
        // The stored Machine is changed in place, so setDirty is needed for the new level to be
        // saved.
        e.getValue().level = lv;
        d.setDirty();
    }

    /**
     * Returns null when no machine is recorded at this position.
     */
    public static UUID ownerAt(ServerLevel level, BlockPos pos)
    {
        Map.Entry<UUID, TransporterData.Machine> e = TransporterData.get(level.getServer()).at(dim(level), pos);
        return e == null ? null : e.getKey();
    }

    /** Breaking: release stored DMs untamed over the block and cancel pending calls. */
    public static void broken(ServerLevel level, BlockPos pos)
    {
        MinecraftServer server = level.getServer();
        TransporterData d = TransporterData.get(server);
        Map.Entry<UUID, TransporterData.Machine> e = d.at(dim(level), pos);
        if (e == null) return;
        TransporterData.Machine m = e.getValue();
        for (TransporterData.Capsule c : m.capsules)
        {
            // Each snapshot is copied before loading, so the capsule data is not altered. The ship
            // appears at the block centre, one block up, with a random yaw.
            Entity ent = EntityType.loadEntityRecursive(c.snapshot.copy(), level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, false),
                    en -> {
                        en.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                                level.getRandom().nextFloat() * 360.0F, 0);
                        return en;
                    });
            if (ent instanceof PlayableShipEntity ship)
            {
                // Clearing the owner releases the ship untamed.
                ship.setOwnerUUID(null);
                if (c.original)
                {
                    OriginalsData od = OriginalsData.get(server);
                    OriginalsData.Entry oe = od.get(ship.getShipClass());
                    // The originals entry is removed only when the machine's owner is the one
                    // holding that ship class.
                    if (oe != null && e.getKey().equals(oe.owner)) od.remove(ship.getShipClass());
                }
                if (level.addFreshEntity(ship))
                {
                    // The released ship targets the nearest non-creative player within 24 blocks.
                    Player near = level.getNearestPlayer(ship, 24);
                    if (near != null && !near.isCreative()) ship.setEntityTarget(near);
                    OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), true);
                }
            }
        }
        // The owner is told only if online and only if the machine held capsules; the message
        // includes their count.
        ServerPlayer owner = server.getPlayerList().getPlayer(e.getKey());
        if (owner != null && !m.capsules.isEmpty())
            owner.sendSystemMessage(Component.translatable("chat.shincolle:transporter.broken",
                    pos.getX(), pos.getY(), pos.getZ(), m.capsules.size()).withStyle(ChatFormatting.RED));
        // Queued summons for this machine are matched by identity and dropped, so tick never
        // spawns from a removed machine.
        Iterator<Call> it = CALLS.iterator();
        while (it.hasNext()) if (it.next().machine == m) it.remove();
        d.remove(e.getKey(), m);
    }

    /** Dismantling: release stored DMs over the block and unbind the machine. */
    public static void dismantled(ServerLevel level, BlockPos pos)
    {
        // Unlike broken, this keeps each ship's owner, sets no target, leaves the originals
        // registry alone and sends no message.
        TransporterData d = TransporterData.get(level.getServer());
        Map.Entry<UUID, TransporterData.Machine> e = d.at(dim(level), pos);
        if (e == null) return;
        for (TransporterData.Capsule c : e.getValue().capsules)
        {
            Entity ent = EntityType.loadEntityRecursive(c.snapshot.copy(), level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, false),
                    en -> {en.snapTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5,
                            level.getRandom().nextFloat() * 360.0F, 0); return en;});
            // A snapshot that fails to load as a PlayableShipEntity, or fails to be added,
            // produces no ship, yet its capsule still goes away with the machine.
            if (ent instanceof PlayableShipEntity ship && level.addFreshEntity(ship))
                OriginalsHelper.lightBeam(level, ship.getX(), ship.getY(), ship.getZ(), true);
        }
        Iterator<Call> it = CALLS.iterator();
        while (it.hasNext()) if (it.next().machine == e.getValue()) it.remove();
        d.remove(e.getKey(), e.getValue());
    }

    // ---------------- client sync ----------------

    public static void open(ServerPlayer p, BlockPos here)
    {
        FriendlyByteBuf buf = PacketByteBufs.create();
        buf.writeNbt(build(p, here));
        ServerPlayNetworking.send(p, DATA, buf);
    }

    private static CompoundTag build(ServerPlayer p, BlockPos here)
    {
        CompoundTag root = new CompoundTag();
        // Machines are listed in the order TransporterData.of returns. act indexes that same list
        // with the client's numbers, so the two orders must match.
        List<TransporterData.Machine> list = TransporterData.get(p.level().getServer()).of(p.getUUID());
        ListTag machineList = new ListTag();
        int hereIndex = -1;
        int best = 0;
        for (int i = 0; i < list.size(); i++)
        {
            TransporterData.Machine m = list.get(i);
            CompoundTag machineTag = new CompoundTag();
            machineTag.putLong("Pos", m.pos.asLong());
            machineTag.putString("Dim", m.dim);
            machineTag.putInt("Level", m.level);
            // The level is capped at MAX_LEVEL, so a level of 5 reads CAPACITY[3] = 10.
            machineTag.putInt("Cap", CAPACITY[Math.min(MAX_LEVEL, m.level)]);
            ListTag capsuleList = new ListTag();
            for (TransporterData.Capsule c : m.capsules)
            {
                CompoundTag capsuleTag = new CompoundTag();
                capsuleTag.putString("Name", c.name);
                capsuleTag.putBoolean("Original", c.original);
                capsuleTag.putBoolean("Pending", c.pending);
                capsuleList.add(capsuleTag);
            }
            machineTag.put("Capsules", capsuleList);
            machineList.add(machineTag);
            // Here holds the index of the machine at the given position in the player's current
            // dimension, or -1 if none matches.
            if (here != null && m.pos.equals(here) && m.dim.equals(dim(p.level()))) hereIndex = i;
            best = Math.max(best, m.level);
        }
        root.put("Machines", machineList);
        root.putInt("Here", hereIndex);
        // Recall is offered if any owned machine is at max level.
        root.putBoolean("CanRecall", best >= MAX_LEVEL);
        return root;
    }

    /**
     * mi and ci come from the client as indices into the owner's machine list and that machine's
     * capsules; an out-of-range mi does nothing.
     */
    private static void act(ServerPlayer p, int action, int mi, int ci, long pos)
    {
        List<TransporterData.Machine> list = TransporterData.get(p.level().getServer()).of(p.getUUID());
        BlockPos here = null;
        switch (action)
        {
        case ACT_SUMMON -> {
            if (mi >= 0 && mi < list.size()) summon(p, list.get(mi), ci);
        }
        case ACT_STORE -> {
            if (mi >= 0 && mi < list.size())
            {
                TransporterData.Machine m = list.get(mi);
                here = m.pos;
                // Storing needs the same dimension and a distance of at most 10 blocks (squared
                // 100) from the block's bottom centre. break only leaves the switch, so the sync
                // below still runs.
                if (!m.dim.equals(dim(p.level())) || p.distanceToSqr(m.pos.getX() + 0.5, m.pos.getY(), m.pos.getZ() + 0.5) > 10 * 10)
                {
                    p.sendSystemMessage(Component.translatable("chat.shincolle:transporter.far").withStyle(ChatFormatting.YELLOW));
                    break;
                }
                // The search box is the machine's block grown by 10 in every direction.
                store(p, m, p.level(), new AABB(m.pos).inflate(10));
            }
        }
        case ACT_RECALL -> recall(p);
        default -> {
            // ACT_OPEN and unknown kinds land here and reopen at the sent position, if there is
            // one.
            if (pos != Long.MIN_VALUE) here = BlockPos.of(pos);
        }
        }
        // Each action ends with a fresh sync; after a store, Here points at that machine.
        open(p, here);
    }

    /** Mass-store own idle DMs in the area into a machine. */
    public static int store(ServerPlayer p, TransporterData.Machine m, ServerLevel level, AABB area)
    {
        // Free slots, for example level 2 holding 4 capsules gives 6 - 4 = 2; a full machine gives
        // free <= 0, and nothing is stored.
        int free = CAPACITY[Math.min(MAX_LEVEL, m.level)] - m.capsules.size();
        int n = 0;
        // Only living ships whose owner UUID matches the player are candidates.
        for (PlayableShipEntity s : level.getEntitiesOfClass(PlayableShipEntity.class, area,
                candidate -> candidate.isAlive() && p.getUUID().equals(LegacyEntities.ownerUUID(candidate))))
        {
            if (n >= free) break;
            // Ships that are riding something, and captains, are skipped and not counted.
            if (s.isPassenger() || s.isCaptain()) continue;
            // Riders are thrown off and the Passengers key removed, so the snapshot holds only
            // this ship.
            s.ejectPassengers();
            TransporterData.Capsule c = new TransporterData.Capsule();
            CompoundTag tag = LegacyNbt.saveEntity(s);
            // The id entry lets loadEntityRecursive choose the entity type when the ship is
            // respawned.
            tag.putString("id", EntityType.getKey(s.getType()).toString());
            tag.remove("Passengers");
            // Status effects, burning, and death and hurt timers are dropped, so a respawned ship
            // starts without them.
            tag.remove("active_effects");
            tag.remove("Fire");
            tag.remove("DeathTime");
            tag.remove("HurtTime");
            c.snapshot = tag;
            c.name = LegacyEffects.toJson(s.getDisplayName());
            c.shipClass = s.getShipClass();
            // An original-class ship is flagged original unless it is an ISoldier other than
            // EntityMaleOriginal.
            c.original = OriginalsHelper.isOriginal(s.getShipClass())
                    && (!(s instanceof ISoldier) || s instanceof EntityMaleOriginal);
            m.capsules.add(c);
            OriginalsHelper.lightBeam(level, s.getX(), s.getY(), s.getZ(), false);
            // The live entity is removed only after its capsule has been added.
            s.discard();
            n++;
        }
        // Marked dirty even when nothing was stored.
        TransporterData.get(p.level().getServer()).setDirty();
        // Message choice: the stored count if any; otherwise full when there were no free slots;
        // otherwise none found.
        p.sendSystemMessage(Component.translatable(n > 0 ? "chat.shincolle:transporter.stored"
                        : free <= 0 ? "chat.shincolle:transporter.full" : "chat.shincolle:transporter.none", n)
                .withStyle(n > 0 ? ChatFormatting.AQUA : ChatFormatting.YELLOW));
        return n;
    }

    private static void recall(ServerPlayer p)
    {
        // Picks the max-level machine with room that holds the fewest capsules; on a tie the first
        // one found is kept.
        TransporterData.Machine best = null;
        for (TransporterData.Machine m : TransporterData.get(p.level().getServer()).of(p.getUUID()))
            if (m.level >= MAX_LEVEL && m.capsules.size() < CAPACITY[MAX_LEVEL])
                if (best == null || m.capsules.size() < best.capsules.size()) best = m;
        if (best == null)
        {
            p.sendSystemMessage(Component.translatable("chat.shincolle:transporter.norecall").withStyle(ChatFormatting.YELLOW));
            return;
        }
        // Recall gathers ships within 16 blocks of the player into that machine, whatever its
        // dimension or distance.
        store(p, best, p.level(), p.getBoundingBox().inflate(16));
    }

    // ---------------- summon ----------------

    public static void summon(ServerPlayer p, TransporterData.Machine m, int ci)
    {
        // A bad capsule index or a failed faction check returns without any message.
        if (ci < 0 || ci >= m.capsules.size() || !FactionHelper.requireFaction(p)) return;
        TransporterData.Capsule c = m.capsules.get(ci);
        // pending stops the same capsule from being queued twice.
        if (c.pending) return;
        c.pending = true;
        Call call = new Call();
        call.player = p.getUUID();
        call.machine = m;
        call.capsule = c;
        // Countdown in ticks: level 3 gives 3 × 20 = 60; levels 0 and 1 give 200.
        call.total = call.ticks = SUMMON_SECONDS[Math.min(MAX_LEVEL, m.level)] * 20;
        CALLS.add(call);
        p.level().playSound(null, p.getX(), p.getY(), p.getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.PLAYERS, 0.8F, 1.4F);
    }

    private static void tick(MinecraftServer server)
    {
        if (CALLS.isEmpty()) return;
        Iterator<Call> it = CALLS.iterator();
        while (it.hasNext())
        {
            Call call = it.next();
            ServerPlayer p = server.getPlayerList().getPlayer(call.player);
            // An offline or dead player cancels the call and frees the capsule for another summon.
            if (p == null || !p.isAlive())
            {
                call.capsule.pending = false;
                it.remove();
                continue;
            }
            ServerLevel level = p.level();
            // The count drops before the checks, so the first tick sees total - 1.
            call.ticks--;
            // Every 4 ticks a particle circles the player at radius 1.6, rising from 0.2 to 2.2
            // blocks above the feet as the countdown runs out.
            if (call.ticks % 4 == 0)
            {
                double angle = call.ticks * 0.35;
                double x = p.getX() + Math.cos(angle) * 1.6;
                double z = p.getZ() + Math.sin(angle) * 1.6;
                level.sendParticles(ParticleTypes.END_ROD, x,
                        p.getY() + 0.2 + (double) (call.total - call.ticks) / call.total * 2.0, z, 2, 0.05, 0.05, 0.05, 0.01);
            }
            // Once per second the action bar shows the seconds left; at zero it is skipped in
            // favour of the arrival message.
            if (call.ticks % 20 == 0 && call.ticks > 0)
                LegacyEntities.displayClientMessage(p, Component.translatable(
                        "chat.shincolle:transporter.incoming", call.ticks / 20).withStyle(ChatFormatting.AQUA), true);
            if (call.ticks > 0) continue;
            it.remove();
            // The ship appears 2 blocks ahead along the horizontal look direction, at foot height,
            // facing the player (yaw + 180).
            double x = p.getX() + p.getLookAngle().x * 2.0;
            double z = p.getZ() + p.getLookAngle().z * 2.0;
            double y = p.getY();
            Entity ent = EntityType.loadEntityRecursive(call.capsule.snapshot.copy(), level,
                    new EntitySpawnRequest(EntitySpawnReason.LOAD, false),
                    en -> {
                        en.snapTo(x, y, z, p.getYRot() + 180, 0);
                        return en;
                    });
            if (ent instanceof PlayableShipEntity ship && level.addFreshEntity(ship))
            {
                ship.setHealth(ship.getMaxHealth());
                // The capsule is removed only after a successful spawn. On failure it stays and
                // its pending flag is cleared, so it can be summoned again.
                call.machine.capsules.remove(call.capsule);
                TransporterData.get(server).setDirty();
                OriginalsHelper.lightBeam(level, x, y, z, true);
                LegacyEntities.displayClientMessage(p, Component.translatable(
                        "chat.shincolle:transporter.arrived", ship.getDisplayName()).withStyle(ChatFormatting.AQUA), true);
            }
            else
            {
                call.capsule.pending = false;
                p.sendSystemMessage(Component.translatable("chat.shincolle:transporter.failed").withStyle(ChatFormatting.RED));
            }
        }
    }
}
