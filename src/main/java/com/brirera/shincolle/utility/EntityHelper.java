package com.brirera.shincolle.utility;

import com.brirera.shincolle.compat.LegacyEntities;
import com.brirera.shincolle.compat.LegacyNbt;
import com.brirera.shincolle.compat.ServerHolder;
import com.brirera.shincolle.crafting.ShipCalc;
import com.brirera.shincolle.entity.PlayableShipEntity;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Entity helpers of the legacy code: operators, owners and the legacy player id, ship creation by
 * class id and the player's look ray.
 */
public final class EntityHelper {
    private EntityHelper() {}

    public static boolean checkOP(Player player) {
        return player.hasPermissions(2);
    }

    /** The online player with this legacy id ({@link PlayableShipEntity#playerUid}), or null. */
    public static Player getEntityPlayerByUID(int uid) {
        MinecraftServer server = ServerHolder.server();
        if (server == null || uid <= 0) return null;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (PlayableShipEntity.playerUid(p.getUUID()) == uid) return p;
        }
        return null;
    }

    /** The owner's UUID; a player is its own owner. */
    static UUID ownerOf(Entity e) {
        if (e instanceof Player p) return p.getUUID();
        return e instanceof OwnableEntity o ? LegacyEntities.ownerUUID(o) : null;
    }

    public static void setPetPlayerUUID(UUID owner, Entity e) {
        if (e instanceof PlayableShipEntity s) s.setOwnerUUID(owner);
        else if (e instanceof TamableAnimal t) LegacyEntities.setOwnerUUID(t, owner);
    }

    public static void setPetPlayerUUID(Player owner, Entity e) {
        setPetPlayerUUID(owner.getUUID(), e);
    }

    /** The legacy player id of a ship follows its owner's UUID, so this sets the owner. */
    public static void setPetPlayerUID(Player owner, Entity e) {
        setPetPlayerUUID(owner.getUUID(), e);
    }

    /**
     * Creates the ship of a legacy class id at the position and, with spawn set, adds it to the
     * level; null when the class has no entity type. The tag, when given, is loaded first.
     */
    public static Entity createShipEntity(Level level, int shipClass, CompoundTag tag,
            double x, double y, double z, boolean spawn) {
        Entity e = LegacyEntities.create(ShipCalc.getEntityToSpawnName(shipClass), level);
        if (e == null) return null;
        if (tag != null) LegacyNbt.loadEntity(e, tag);
        e.snapTo(x, y, z);
        if (spawn && !level.addFreshEntity(e)) return null;
        return e;
    }

    /**
     * The entity or block the player looks at within dist; a miss is a BlockHitResult of type
     * MISS. With liquids set, fluids stop the ray.
     */
    public static HitResult getMouseoverTarget(Level level, Player player, double dist,
            boolean liquids, boolean ignoreNoBox, boolean lastUncollidable) {
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1F).scale(dist));
        BlockHitResult bh = level.clip(new ClipContext(eye, end,
                ignoreNoBox ? ClipContext.Block.COLLIDER : ClipContext.Block.OUTLINE,
                liquids ? ClipContext.Fluid.ANY : ClipContext.Fluid.NONE, player));
        Vec3 stop = bh.getType() == HitResult.Type.MISS ? end : bh.getLocation();
        AABB box = player.getBoundingBox().expandTowards(stop.subtract(eye)).inflate(1.0);
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(player, eye, stop, box,
                e -> !e.isSpectator() && e.isPickable(), eye.distanceToSqr(stop));
        return eh != null ? eh : bh;
    }
}
