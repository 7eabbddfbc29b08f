/*
 * A short-lived entity without physics that pulls nearby pushable entities toward itself on the
 * server and spawns a beam particle on the client. configure sets the lifetime, pull force and
 * range from a level. Lifetime and range are synced to clients. The owner is kept as a UUID and
 * looked up on each pulse, so entities friendly to it are spared. Saving stores the owner,
 * lifetime, pull force and range.
 */
package com.brirera.shincolle.entity;

import com.brirera.shincolle.client.particle.BlackHoleBeamParticle;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class BlackHoleEntity extends Entity {
    private static final EntityDataAccessor<Integer> LIFETIME =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> RANGE =
            SynchedEntityData.defineId(BlackHoleEntity.class, EntityDataSerializers.FLOAT);

    private UUID ownerUuid;
    private double pullForce = 0.12;

    public BlackHoleEntity(EntityType<? extends BlackHoleEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Each value grows linearly with the level: at level 80 the hole lasts 30 ticks, pulls with
     * 0.18 and reaches 6.8 blocks.
     */
    public void configure(AtagoEntity owner, int sourceLevel) { this.ownerUuid = owner.getUUID(); this.entityData.set(LIFETIME, 20 + (int) (sourceLevel * 0.125)); this.pullForce = 0.12 + sourceLevel * 0.00075; this.entityData.set(RANGE, (float) (4.0 + sourceLevel * 0.035)); }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            // The client spawns the beam only once, on its first tick.
            if (tickCount == 1) {
                BlackHoleBeamParticle.spawn(this);
            }
            return;
        }
        // Lifetime is compared against tickCount, so the hole is removed once it has existed that
        // many ticks.
        if (tickCount >= lifetime()) {
            discard();
            return;
        }
        // The pull is applied only on every fourth tick.
        if (tickCount % 4 != 0) {
            return;
        }
        AtagoEntity owner = owner();
        for (Entity entity : level().getEntities(this, getBoundingBox().inflate(range()),
                e -> e.isAlive() && e.isPushable() && !e.isInvulnerable())) {
            // If the owner is unloaded or gone, owner() returns null and no entity is spared.
            if (owner != null && owner.isFriendlyTarget(entity)) {
                continue;
            }
            Vec3 delta = position().subtract(entity.position());
            // Entities within one block of the centre are left alone, which also keeps normalize
            // away from a zero-length vector.
            if (delta.lengthSqr() > 1.0) {
                // Each pulse adds pullForce of velocity along the unit direction toward the
                // centre.
                entity.push(delta.normalize().x * pullForce, delta.normalize().y * pullForce, delta.normalize().z * pullForce);
            }
        }
    }

    private AtagoEntity owner() { return ownerUuid != null && level() instanceof ServerLevel server && server.getEntity(ownerUuid) instanceof AtagoEntity atago ? atago : null; }
    public int lifetime() { return entityData.get(LIFETIME); }
    public double pullForce() { return pullForce; }
    public double range() { return entityData.get(RANGE); }

    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { builder.define(LIFETIME, 20); builder.define(RANGE, 4.0F); }
    /**
     * A stored lifetime is raised to at least 1 and a stored range to at least 0, and missing keys
     * fall back to 20 and 4.0.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) { if (tag.hasUUID("Owner")) ownerUuid = tag.getUUID("Owner"); entityData.set(LIFETIME, tag.contains("Lifetime") ? Math.max(1, tag.getInt("Lifetime")) : 20); pullForce = tag.getDouble("PullForce"); entityData.set(RANGE, tag.contains("Range") ? Math.max(0F, (float) tag.getDouble("Range")) : 4.0F); }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { if (ownerUuid != null) tag.putUUID("Owner", ownerUuid); tag.putInt("Lifetime", lifetime()); tag.putDouble("PullForce", pullForce); tag.putDouble("Range", range()); }
}
