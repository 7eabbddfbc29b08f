/*
 * Mount that copies a host ship's position, rotation and a derived snapshot of its stats. setHost
 * records the host's UUID and reference, builds the mount's combat stats and attributes from the
 * host, then fills health. tick discards server-side instances at once and runs normal ticking
 * only on the client. aiStep's server branch looks the host up by UUID, refreshes its stats every
 * 32 ticks, pins the mount to the host, and discards it once no live host has been found after 100
 * ticks. The host UUID and stat snapshot persist in NBT, and saved stats are sanitized when
 * loaded.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.combat.CombatStats;
import com.brirera.shincolle.entity.combat.CombatStatsProvider;
import com.brirera.shincolle.entity.definition.ShipDefinition;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * Shared mount base for hime ships. Gravity is suppressed and the mount is
 * kept on its host's position and rotation.
 */
public abstract class LegacyHimeMountEntity extends ShipEntity implements CombatStatsProvider {
    /**
     * Only this UUID is saved and loaded; aiStep resolves the host from it rather than from the
     * host field, which loading does not restore.
     */
    private UUID hostId;
    /** The host ship this mount was given. */
    public PlayableShipEntity host;
    // Snapshot of the host's combat stats, with defense halved.
    private CombatStats mountStats = CombatStats.NEUTRAL;

    @Override
    public CombatStats combatStats() {
        return mountStats;
    }

    protected LegacyHimeMountEntity(EntityType<? extends LegacyHimeMountEntity> type, Level level,
            ShipDefinition definition) {
        super(type, level, definition);
        setNoGravity(true);
    }

    /**
     * host must be non-null. Attributes are refreshed before setHealth so the mount fills to the
     * new, host-derived maximum.
     */
    public void setHost(PlayableShipEntity host) {
        hostId = host.getUUID();
        this.host = host;
        refreshHostAttributes(host);
        setHealth(getMaxHealth());
    }

    private void refreshHostAttributes(PlayableShipEntity host) {
        CombatStats owner = host.combatStats();
        // Only defense is halved; a host with defense 40 gives the mount 20, with the other three
        // stats unchanged.
        mountStats = new CombatStats(owner.accuracy(), owner.evasion(), owner.defense() * 0.5D, owner.antiAir());

        // The mount gets half of the host's maximum health.
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(host.getMaxHealth() * 0.5D);
        getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(
                host.getAttributeValue(Attributes.MOVEMENT_SPEED));
        // Follow range is fixed at 64 and does not depend on the host.
        getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(64.0D);
        getAttribute(Attributes.KNOCKBACK_RESISTANCE).setBaseValue(
                host.getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        // Lowering the maximum can leave current health above it. For example, a host maximum of
        // 80 gives the mount 40, so health of 60 is cut to 40.
        if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    public UUID hostId() {
        return hostId;
    }

    protected double hostYOffset() {
        return 0.0D;
    }

    @Override
    public void tick() {
        // Returning before super.tick means a server-side instance never reaches the rest of its
        // tick.
        if (!level().isClientSide()) {
            // Server-side instances are removed immediately.
            discard();
            return;
        }
        super.tick();
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            // A null hostId skips the lookup and leads to the timeout branch.
            Entity resolved = hostId == null ? null : serverLevel.getEntity(hostId);
            if (resolved instanceof PlayableShipEntity host && host.isAlive()) {
                // Masking with 31 re-derives stats once every 32 ticks, so host changes show up
                // after at most 31 ticks.
                if ((tickCount & 31) == 0) {
                    refreshHostAttributes(host);
                }
                // Navigation and velocity are cleared before moveTo so the mount's own movement
                // cannot drift from the host's transform.
                getNavigation().stop();
                setDeltaMovement(0.0D, 0.0D, 0.0D);
                moveTo(host.getX(), host.getY() + hostYOffset(), host.getZ(),
                        host.getYRot(), host.getXRot());
                setYHeadRot(host.getYHeadRot());
            } else if (tickCount > 100) {
                discard();
                return;
            }
        }
        super.aiStep();
    }

    @Override
    protected boolean isMovementLocked() {
        return true;
    }

    @Override
    public boolean isPushable() {
        // Do not let ordinary collision interrupt the host-synchronized transform.
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Left out when there is no host, so loading gives null.
        if (hostId != null) {
            tag.putUUID("LegacyHimeMountHost", hostId);
        }
        tag.putDouble("MountAccuracy", mountStats.accuracy());
        tag.putDouble("MountEvasion", mountStats.evasion());
        tag.putDouble("MountDefense", mountStats.defense());
        tag.putDouble("MountAntiAir", mountStats.antiAir());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        hostId = tag.hasUUID("LegacyHimeMountHost") ? tag.getUUID("LegacyHimeMountHost") : null;
        // Each stat goes through savedStat, so bad saved values cannot reach combat maths.
        mountStats = new CombatStats(
                savedStat(tag, "MountAccuracy"), savedStat(tag, "MountEvasion"),
                savedStat(tag, "MountDefense"), savedStat(tag, "MountAntiAir"));
    }

    // Non-finite saved values fall back to zero; negative values are clamped to zero.
    private static double savedStat(CompoundTag tag, String name) {
        double value = tag.getDouble(name);
        // NaN or an infinity becomes 0, -3 becomes 0, and a missing key reads as 0.
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }
}
