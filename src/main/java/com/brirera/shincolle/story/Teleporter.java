package com.brirera.shincolle.story;

import com.brirera.shincolle.entity.boss.EntityBoss;
import com.brirera.shincolle.init.ModBlocks;
import com.brirera.shincolle.init.ModItems;
import com.brirera.shincolle.utility.SafeTick;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Teleporter pads: a teleporter block at the centre of a square ring of
 *  built, solid floor, clear above and crowned by resonite pillars on its
 *  four corners.  Bringing a finished machine to a pad costs resonite
 *  crystals and takes a few seconds before it lands on the pad. */
public final class Teleporter {

    /** smallest ring radius that counts as a pad */
    public static final int MIN_R = 3;
    /** the biggest ring radius measured */
    public static final int MAX_R = 7;
    /**
     * The pad record: core is the teleporter block, r the ring radius, and sky the count of
     * collision-free blocks straight above the core, capped at SKY.
     */
    public static final int USE = 10;
    /** headroom measured above the core, at most */
    private static final int SKY = 12;
    
    public record Pad(BlockPos core, int r, int sky) {
        /** square side: r=3 → 7 */
        public int size() { return 2 * r + 1; }
    }
    
    /**
     * One delivery in flight. It counts ticks down to zero, and total keeps the starting count for
     * the particle progress and the chat seconds.
     */
    private static final class Coming {
        UUID admiral;
        int no; ServerLevel level; BlockPos core;
        int ticks, total;
    }
    /**
     * Deliveries live only in this list, so nothing else holds them.
     */
    private static final List<Coming> COMING = new ArrayList<>();
    
    private Teleporter() {}
    
    public static void init() {
        ServerTickEvents.END_SERVER_TICK.register(srv ->
            SafeTick.run("teleporter", () -> tick(srv)));
    }

    /** the best pad around an admiral: the largest ring around any teleporter
     *  block within ten blocks of them, else null. */
    public static Pad near(ServerPlayer p) {
        ServerLevel level = p.level();
        BlockPos c = p.blockPosition();
        Pad best = null;
        // A 21×8×21 box, from 4 below to 3 above the admiral, so up to 3528 block reads plus a
        // measure per teleporter found.
        for (BlockPos q : BlockPos.betweenClosed(c.offset(-10, -4, -10), c.offset(10, 3, 10))) {
            if (!level.getBlockState(q).is(ModBlocks.BlockTeleporter)) continue;
            Pad pad = measure(level, q.immutable());
            // Strictly larger, so on a tie the pad found first in scan order wins.
            if (pad != null && (best == null || pad.r() > best.r())) best = pad;
        }
        return best;
    }

    /** measure the ring whose core is this block: grow outward while every
     *  block on the next ring is loaded, built and solid floor; non-corner
     *  blocks must have clear space above, and the first ring with four
     *  crowned corners (at radius MIN_R or more) is the pad.  The core itself
     *  needs clear space above first. */
    public static Pad measure(ServerLevel level, BlockPos core) {
        if (!clear(level, core)) return null;
        int y = core.getY();
        int best = 0;
        for (int r = 1; r <= MAX_R; r++) {
            boolean floor = true, open = true;
            int crowns = 0;
            // The break below leaves only the dz loop; the floor test in this loop's condition
            // then ends the dx loop too.
            for (int dx = -r; dx <= r && floor; dx++) for (int dz = -r; dz <= r; dz++) {
                // Only the square's rim, meaning blocks whose larger offset equals r. Ring r holds
                // 8r blocks, so 24 at r=3.
                if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                BlockPos f = new BlockPos(core.getX() + dx, y, core.getZ() + dz);
                // an unloaded, unbuilt or non-solid block is no floor
                if (!level.hasChunkAt(f) || !Wreck.built(level.getBlockState(f))
                        || level.getBlockState(f).getCollisionShape(level, f).isEmpty()) { floor = false; break; }
                boolean corner = Math.abs(dx) == r && Math.abs(dz) == r;
                // A corner without a pillar is treated like an edge block and must have clear
                // space above it.
                if (corner && pillar(level, f)) crowns++;
                else if (!clear(level, f)) open = false;
            }
            if (!floor) break; // the floor gave out
            boolean crowned = crowns >= 4;
            // The loop stops on the first crowned ring, so best is set at most once. A crowned
            // ring below MIN_R, or one with a blocked edge, gives no pad.
            if (crowned && open && r >= MIN_R) best = r;
            if (crowned || !open) break; // stop at the first crowned or blocked ring
        }
        if (best == 0) return null;
        // clear() on the core already freed three blocks, so sky is between 3 and SKY.
        int sky = 0;
        while (sky < SKY && level.getBlockState(core.above(sky + 1)).getCollisionShape(level, core.above(sky + 1)).isEmpty()) sky++;
        return new Pad(core, best, sky);
    }

    /** the three blocks above a block are free of collision */
    private static boolean clear(ServerLevel level, BlockPos f) {
        for (int k = 1; k <= 3; k++)
            if (!level.getBlockState(f.above(k)).getCollisionShape(level, f.above(k)).isEmpty()) return false;
        return true;
    }

    /** a solid column topped by resonite within five blocks up */
    private static boolean pillar(ServerLevel level, BlockPos f) {
        // The column must stay solid from one block up until resonite appears, at most five blocks
        // up. A gap or no resonite fails the corner.
        for (int k = 1; k <= 5; k++) {
            BlockState s = level.getBlockState(f.above(k));
            if (s.is(ModBlocks.BlockResonite)) return true;
            if (s.getCollisionShape(level, f.above(k)).isEmpty()) return false;
        }
        return false;
    }

    /**
     * The pad side must reach need(). Headroom must reach the hull height rounded up: height 4.2
     * needs sky 5.
     */
    public static boolean fits(Pad pad, EntityType<?> type) {
        return pad.size() >= need(type) && pad.sky() >= (int) Math.ceil(type.getDimensions().height());
    }

    /** pad side needed: the hull's width plus a block of margin each side */
    public static int need(EntityType<?> type) {
        // Width 1.8 gives 2+2=4, raised to 5. Width 2.5 gives 3+2=5, which fits an r=2 side.
        int n = (int) Math.ceil(type.getDimensions().width()) + 2;
        return n % 2 == 0 ? n + 1 : n; // pads are centered, so odd
    }

    /**
     * Width 6 × height 5 = 30, /8 = 3.75, rounded to 4. Width 8 × height 6 gives 6. Never less
     * than 4.
     */
    public static int cost(EntityType<?> type) {
        return Math.max(4, (int) Math.ceil(
            type.getDimensions().width() * type.getDimensions().height() / 8.0F));
    }
    /**
     * 20 ticks a second: width 2.5 gives 20×(3+3)=120 ticks, 6 s. The total is never below 60, so
     * the tick progress never divides by zero.
     */
    public static int time(EntityType<?> type) { return 20 * (3 + (int) Math.ceil(type.getDimensions().width())); }

    /** Brings the machine to the nearest pad. */
    public static boolean bring(ServerPlayer p, Hangar.Site s) { return bring(p, s, near(p)); }

    public static boolean bring(ServerPlayer p, Hangar.Site s, Pad pad) {
        if (!s.done()) return false;
        EntityType<? extends EntityBoss> type = Hangar.typeOf(s);
        if (pad == null) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.none").withStyle(ChatFormatting.YELLOW));
            return false;
        }
        if (!fits(pad, type)) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.small",
                Hangar.machineName(s), need(type), need(type)).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // One delivery per site and per pad for each admiral. Other admirals may still target the
        // same pad.
        for (Coming c : COMING)
            if (c.admiral.equals(p.getUUID()) && (c.no == s.no || c.core.equals(pad.core()))) {
                p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.busy").withStyle(ChatFormatting.YELLOW));
                return false;
            }
        EntityBoss m = Hangar.loaded(p.level().getServer(), s);
        // A machine already within r blocks of the core in this level is refused before any
        // charge.
        if (m != null && m.level() == p.level() && m.distanceToSqr(
                pad.core().getX() + 0.5, pad.core().getY(), pad.core().getZ() + 0.5) < pad.r() * pad.r()) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.here",
                Hangar.machineName(s)).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        int cost = cost(type);
        // Creative players skip both the check and the charge.
        if (p.getInventory().countItem(ModItems.ResoniteCrystal) < cost && !p.isCreative()) {
            p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.resonite", cost).withStyle(ChatFormatting.YELLOW));
            return false;
        }
        // The cost is paid now, and the failure path in tick gives nothing back.
        if (!p.isCreative()) take(p, cost);

        Coming c = new Coming();
        c.admiral = p.getUUID();
        c.no = s.no;
        c.level = p.level();
        c.core = pad.core();
        c.total = c.ticks = time(type);
        COMING.add(c);
        c.level.playSound(null, c.core, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5F, 0.8F);
        p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.coming",
            Hangar.machineName(s), c.total / 20).withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Relies on the count check in bring. It stops once n reaches zero.
     */
    private static void take(ServerPlayer p, int n) {
        for (ItemStack st : p.getInventory().getNonEquipmentItems()) {
            if (n <= 0) break;
            if (!st.is(ModItems.ResoniteCrystal)) continue;
            int k = Math.min(n, st.getCount());
            st.shrink(k);
            n -= k;
        }
        p.getInventory().setChanged();
    }

    public static boolean coming(UUID admiral) {
        for (Coming c : COMING) if (c.admiral.equals(admiral)) return true;
        return false;
    }

    /** lands everything in flight on the next tick */
    public static void hurry() { for (Coming c : COMING) c.ticks = 1; }

    private static void tick(MinecraftServer server) {
        if (COMING.isEmpty()) return;
        Iterator<Coming> it = COMING.iterator();
        while (it.hasNext()) {
            Coming c = it.next();
            // Entries from another server instance are removed without landing.
            if (c.level.getServer() != server) { it.remove(); continue; }
            double x = c.core.getX() + 0.5, y = c.core.getY(), z = c.core.getZ() + 0.5;
            // The modulo is taken before the decrement, so effects fire every fifth tick, and only
            // while the core chunk is loaded.
            if (c.ticks % 5 == 0 && c.level.hasChunkAt(c.core)) {
                float f = 1.0F - (float) c.ticks / c.total; // grows as the arrival nears
                c.level.sendParticles(ParticleTypes.END_ROD, x, y + 1, z,
                    4 + (int) (f * 20), 0.6 + f, 2.0 + f * 3.0F, 0.6 + f, 0.02);
                c.level.sendParticles(ParticleTypes.PORTAL, x, y + 0.5, z, 20, 1.5, 0.5, 1.5, 0.5);
            }
            if (--c.ticks > 0) continue;
            // Removed before the checks, so a failed landing is never retried.
            it.remove();
            ServerPlayer p = server.getPlayerList().getPlayer(c.admiral);
            Hangar.Site s = null;
            for (Hangar.Site o : Hangar.sites(server, c.admiral)) if (o.no == c.no) s = o;
            // The pad is measured again on arrival. A broken or shrunk pad fails if the hull no
            // longer fits.
            Pad pad = c.level.hasChunkAt(c.core)
                && c.level.getBlockState(c.core).is(ModBlocks.BlockTeleporter)
                ? measure(c.level, c.core) : null;
            if (s == null || !s.done() || pad == null || !fits(pad, Hangar.typeOf(s))) {
                if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.failed")
                    .withStyle(ChatFormatting.RED));
                continue;
            }
            // The admiral's yaw turned half round, or 0 when they are offline.
            float yaw = p != null ? p.getYRot() + 180 : 0;
            EntityBoss m = Hangar.transfer(server, c.admiral, s, c.level, new Vec3(x, y + 1, z), yaw);
            // A failed transfer ends the delivery with no message.
            if (m == null) continue;
            Hangar.setHold(server, c.admiral, s, c.core.above());
            c.level.playSound(null, c.core, SoundEvents.END_PORTAL_SPAWN, SoundSource.BLOCKS, 0.7F, 1.3F);
            if (p != null) p.sendSystemMessage(Component.translatable("chat.shincolle:teleporter.arrived",
                Hangar.machineName(s)).withStyle(ChatFormatting.GREEN));
        }
    }
}
