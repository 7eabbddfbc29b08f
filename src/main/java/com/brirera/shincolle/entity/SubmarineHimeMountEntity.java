/*
 * Keeps a body tied to a Submarine Hime host by UUID and locks it against moving or being pushed
 * on its own. setHost stores the host's UUID, which is written to and read back from save data
 * under "SubmarineHimeHost". On the server, tick discards the entity and returns, and only
 * client-side ticks go on to super.tick. aiStep places the body 0.15 below a live host with the
 * host's rotations, or discards it once more than 100 ticks pass without one.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.entity.definition.ShipDefinitions;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Base body that follows its Submarine Hime host.
 */
public final class SubmarineHimeMountEntity extends ShipEntity {

    /**
     * A UUID rather than a reference, so it can be saved and resolved again through
     * ServerLevel.getEntity; it stays null until setHost or a loaded tag supplies it.
     */
    private UUID hostId;

    public SubmarineHimeMountEntity(EntityType<? extends SubmarineHimeMountEntity> type, Level level) {
        super(type, level, ShipDefinitions.SUBMARINE_HIME);
        setNoGravity(true);
    }

    public void setHost(SubmarineHimeEntity host) {
        // Keeps only the UUID; host must be non-null.
        this.hostId = host.getUUID();
    }

    public UUID hostId() {
        return hostId;
    }

    @Override
    public void tick() {
        // On the server the entity removes itself and skips super.tick.
        if (!level().isClientSide()) {
            discard();
            return;
        }
        super.tick();
    }

    @Override
    public void aiStep() {
        if (!level().isClientSide() && level() instanceof ServerLevel server) {
            // Yields null for a missing id or for a host the level cannot find, which sends
            // control to the timeout branch.
            Entity host = hostId == null ? null : server.getEntity(hostId);
            if (host instanceof SubmarineHimeEntity hime && hime.isAlive()) {
                getNavigation().stop();
                // Navigation is stopped and velocity cleared so nothing carries the body away from
                // the spot it is about to be placed at.
                setDeltaMovement(0.0D, 0.0D, 0.0D);
                moveTo(hime.getX(), hime.getY() - 0.15D, hime.getZ(),
                        hime.getYRot(), hime.getXRot());
                setYHeadRot(hime.getYHeadRot());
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
        return false;
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (hostId != null) {
            tag.putUUID("SubmarineHimeHost", hostId);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing key resets the host to null rather than keeping a stale value.
        hostId = tag.hasUUID("SubmarineHimeHost") ? tag.getUUID("SubmarineHimeHost") : null;
    }

}
