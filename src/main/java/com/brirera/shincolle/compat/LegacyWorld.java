package com.brirera.shincolle.compat;

import net.minecraft.world.level.Level;

/**
 * Helpers standing in for {@link Level} members that are no longer present,
 * reimplemented on the current API.
 */
public final class LegacyWorld {
    private LegacyWorld() {}

    public static void noop() {}

    /**
     * All loaded entities of a server or client level.
     */
    public static java.util.List<net.minecraft.world.entity.Entity> loadedEntities(Level level) {
        java.util.List<net.minecraft.world.entity.Entity> list = new java.util.ArrayList<>();
        // A server level lists all its entities, and any other non-null level goes through the
        // client path. A null level gives an empty list.
        if (level instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.getAllEntities().forEach(list::add);
        } else if (level != null) {
            ClientSide.addAll(level, list);
        }
        return list;
    }

    /**
     * Kept in a nested class so the client-only {@code ClientLevel} reference
     * is only resolved when a non-server level is passed.
     */
    private static final class ClientSide {
        static void addAll(Level level, java.util.List<net.minecraft.world.entity.Entity> list) {
            // A non-server level that is not a ClientLevel adds nothing.
            if (level instanceof net.minecraft.client.multiplayer.ClientLevel cl) {
                cl.entitiesForRendering().forEach(list::add);
            }
        }
    }

    /**
     * First player whose profile name equals the given name, or null.
     */
    public static net.minecraft.world.entity.player.Player playerByName(
            Level level, String name) {
        for (net.minecraft.world.entity.player.Player p : level.players()) {
            // The match is exact and case-sensitive, and the first match wins. A null name matches
            // no one. The level must be non-null.
            if (p.getGameProfile().name().equals(name)) return p;
        }
        return null;
    }

    /**
     * Top motion-blocking position (leaves included).
     */
    public static net.minecraft.core.BlockPos getHeight(Level level,
                                                        net.minecraft.core.BlockPos pos) {
        return level.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos);
    }

    /**
     * Top motion-blocking position (leaves excluded).
     */
    public static net.minecraft.core.BlockPos getTopSolidOrLiquidBlock(
            Level level, net.minecraft.core.BlockPos pos) {
        return level.getHeightmapPos(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos);
    }

    // ---- block ray trace: the ray is walked block by block, optionally
    // stopping on liquid source blocks; a miss returns null.

    public static net.minecraft.world.phys.HitResult rayTraceBlocks(
            Level level, net.minecraft.world.phys.Vec3 start,
            net.minecraft.world.phys.Vec3 end) {
        return rayTraceBlocks(level, start, end, false, false, false);
    }

    public static net.minecraft.world.phys.HitResult rayTraceBlocks(
            Level level, net.minecraft.world.phys.Vec3 start,
            net.minecraft.world.phys.Vec3 end, boolean stopOnLiquid) {
        return rayTraceBlocks(level, start, end, stopOnLiquid, false, false);
    }

    public static net.minecraft.world.phys.HitResult rayTraceBlocks(
            Level level, net.minecraft.world.phys.Vec3 start,
            net.minecraft.world.phys.Vec3 end, boolean stopOnLiquid,
            boolean ignoreNoBox, boolean returnLast) {
        // traverseBlocks visits blocks from start toward end and stops at the first block whose
        // callback returns non-null.
        net.minecraft.world.phys.BlockHitResult hit = net.minecraft.world.level.BlockGetter.traverseBlocks(
                start, end, level, (lv, pos) -> {
                    net.minecraft.world.level.block.state.BlockState bs = lv.getBlockState(pos);
                    // The collision shape is taken with an empty context, so blocks with no
                    // collision box let the ray pass.
                    net.minecraft.world.phys.shapes.VoxelShape shape =
                            bs.getCollisionShape(lv, pos,
                                    net.minecraft.world.phys.shapes.CollisionContext.empty());
                    net.minecraft.world.phys.BlockHitResult r1 =
                            lv.clipWithInteractionOverride(start, end, pos, shape, bs);
                    net.minecraft.world.phys.BlockHitResult r2 = null;
                    if (stopOnLiquid) {
                        net.minecraft.world.level.material.FluidState fs = lv.getFluidState(pos);
                        if (fs.isSource()) {
                            // Only source fluid blocks can stop the ray, so flowing fluid is
                            // passed through.
                            r2 = fs.getShape(lv, pos).clip(start, end, pos);
                        }
                    }
                    double d1 = r1 == null ? Double.MAX_VALUE : start.distanceToSqr(r1.getLocation());
                    double d2 = r2 == null ? Double.MAX_VALUE : start.distanceToSqr(r2.getLocation());
                    // The nearer of the block hit and the fluid hit wins, and a tie goes to the
                    // block. If both are null, traversal moves to the next block.
                    return d1 <= d2 ? r1 : r2;
                },
                lv -> null);
        return hit == null || hit.getType() ==
                net.minecraft.world.phys.HitResult.Type.MISS ? null : hit;
    }

    /**
     * Block collision boxes inside the box, flattened from voxel shapes to
     * AABB lists.
     */
    public static java.util.List<net.minecraft.world.phys.AABB> getCollisionBoxes(
            Level level, net.minecraft.world.entity.Entity entity,
            net.minecraft.world.phys.AABB box) {
        java.util.List<net.minecraft.world.phys.AABB> list = new java.util.ArrayList<>();
        for (net.minecraft.world.phys.shapes.VoxelShape s :
                level.getBlockCollisions(entity, box)) {
            // One shape can contain several boxes, and all of them are added. The entity may be
            // null, as the overload below passes.
            list.addAll(s.toAabbs());
        }
        return list;
    }

    public static java.util.List<net.minecraft.world.phys.AABB> getCollisionBoxes(
            Level level, net.minecraft.world.phys.AABB box) {
        return getCollisionBoxes(level, null, box);
    }

    /** Sets the level's day time. */
    public static void setDayTime(net.minecraft.server.level.ServerLevel level, long ticks) {
        level.setDayTime(ticks);
    }

    /** Explosion that breaks blocks only when smoking and outside the prologue. */
    public static void createExplosion(Level level,
                                       net.minecraft.world.entity.Entity entity,
                                       double x, double y, double z, float strength, boolean smoking) {
        // Blocks are damaged only with MOB interaction. Inside the prologue, or when not smoking,
        // NONE is used, so the explosion still harms entities but leaves blocks intact.
        level.explode(entity, x, y, z, strength,
                smoking && !com.brirera.shincolle.story.Prologue.in(level)
                        ? Level.ExplosionInteraction.MOB
                        : Level.ExplosionInteraction.NONE);
    }

    /** As {@link #createExplosion}, with fire when flaming and outside the prologue. */
    public static void newExplosion(Level level,
                                    net.minecraft.world.entity.Entity entity,
                                    double x, double y, double z,
                                    float strength, boolean flaming, boolean smoking) {
        // Fire and block damage are each gated separately by the prologue check.
        level.explode(entity, x, y, z, strength,
                flaming && !com.brirera.shincolle.story.Prologue.in(level),
                smoking && !com.brirera.shincolle.story.Prologue.in(level)
                        ? Level.ExplosionInteraction.MOB
                        : Level.ExplosionInteraction.NONE);
    }

    /**
     * The overworld's data storage, or null without a server.
     */
    public static net.minecraft.world.level.storage.DimensionDataStorage mapStorage(Level level) {
        // Always the overworld's storage, whatever level is passed. A level without a server, such
        // as a client level, gives null.
        net.minecraft.server.MinecraftServer server = level.getServer();
        return server == null
                ? null : server.overworld().getDataStorage();
    }

    /**
     * Full-cube probe for the block at pos.
     */
    public static boolean isBlockFullCube(Level level,
                                          net.minecraft.core.BlockPos pos) {
        return LegacyBlocks.isFullCube(level.getBlockState(pos));
    }

    /**
     * Intercept of the segment a-b with the box as a block hit (face always
     * UP), or null if the segment misses.
     */
    public static net.minecraft.world.phys.HitResult intercept(
            net.minecraft.world.phys.AABB box,
            net.minecraft.world.phys.Vec3 a, net.minecraft.world.phys.Vec3 b) {
        // The face is always UP and the hit is never marked inside, whichever side was struck. The
        // position is the block containing the hit point.
        return box.clip(a, b).map(v -> (net.minecraft.world.phys.HitResult)
                new net.minecraft.world.phys.BlockHitResult(v,
                        net.minecraft.core.Direction.UP,
                        net.minecraft.core.BlockPos.containing(v), false))
                .orElse(null);
    }

    /**
     * All levels of the server as a list; empty without a server.
     */
    public static java.util.List<net.minecraft.server.level.ServerLevel> levels(
            net.minecraft.server.MinecraftServer server) {
        java.util.List<net.minecraft.server.level.ServerLevel> list =
                new java.util.ArrayList<>();
        if (server != null) server.getAllLevels().forEach(list::add);
        return list;
    }

    /**
     * Entity with the given UUID in any of the server's levels, or null.
     */
    public static net.minecraft.world.entity.Entity entityByUuid(
            net.minecraft.server.MinecraftServer server, java.util.UUID uuid) {
        // Null inputs give null. Levels are searched in getAllLevels order, and the first match
        // wins.
        if (server == null || uuid == null) return null;
        for (net.minecraft.server.level.ServerLevel l : server.getAllLevels()) {
            net.minecraft.world.entity.Entity e = l.getEntity(uuid);
            if (e != null) return e;
        }
        return null;
    }

    /**
     * Whether the hitbox translated by the offset is free of collisions and
     * contains no liquid.
     */
    public static boolean isOffsetPositionInLiquid(
            net.minecraft.world.entity.Entity e, double x, double y, double z) {
        net.minecraft.world.phys.AABB box =
                e.getBoundingBox().move(x, y, z);
        // True means the moved box has no collisions and contains no liquid.
        return e.level().noCollision(e, box)
                && !e.level().containsAnyLiquid(box);
    }

    /**
     * The level's respawn-point block position.
     */
    public static net.minecraft.core.BlockPos spawnPos(
            net.minecraft.server.level.ServerLevel level) {
        return level.getSharedSpawnPos();
    }

    /**
     * Game rules of the server level or of the running server; default rules
     * otherwise.
     */
    public static net.minecraft.world.level.gamerules.GameRules gameRules(Level level) {
        if (level instanceof net.minecraft.server.level.ServerLevel sl) {
            return sl.getGameRules();
        }
        net.minecraft.server.MinecraftServer s = ServerHolder.server();
        // Without any server, a new GameRules with default flags is built on each call. Changes to
        // it reach no world.
        return s != null ? s.getGameRules()
                : new net.minecraft.world.level.gamerules.GameRules(
                        net.minecraft.world.flag.FeatureFlags.DEFAULT_FLAGS);
    }
}
