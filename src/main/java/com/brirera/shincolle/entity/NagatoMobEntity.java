/*
 * Hostile Nagato that passes true for hostileVariant, so the morale and Strength aura work is
 * skipped while the heavy shell cycle and melee are inherited. It adds a synced size level from 0
 * to 3 that picks the collision box, clamps it on set, resizes on both sides, and saves it under
 * its own NBT key next to the phase.
 */
package com.brirera.shincolle.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/**
 * Hostile Nagato with four size levels. Inherits Nagato's heavy shell combat.
 */
public final class NagatoMobEntity extends NagatoEntity implements Enemy {
    /**
     * Kept separate from AP_PHASE; both are defined through the chained defineSynchedData calls.
     */
    private static final EntityDataAccessor<Integer> SCALE_LEVEL = SynchedEntityData.defineId(NagatoMobEntity.class, EntityDataSerializers.INT);
    public NagatoMobEntity(EntityType<? extends NagatoMobEntity> type, Level level) { super(type, level, true); }
    @Override protected void defineSynchedData(SynchedEntityData.Builder builder) { super.defineSynchedData(builder); builder.define(SCALE_LEVEL, 0); }
    @Override public int scaleLevel() { return entityData.get(SCALE_LEVEL); }
    /**
     * Clamped so 5 becomes 3; the resize takes effect at once on the server.
     */
    @Override public void setScaleLevel(int value) { entityData.set(SCALE_LEVEL, Math.max(0, Math.min(3, value))); refreshDimensions(); }
    /**
     * Clients only receive the value through sync, so they resize here.
     */
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) { super.onSyncedDataUpdated(key); if (SCALE_LEVEL.equals(key)) refreshDimensions(); }
    /**
     * Width grows by 0.5 and height by 2 per level, from 0.7x2.0 at level 0 to 2.2x8.0 at level 3.
     */
    @Override public EntityDimensions getDefaultDimensions(Pose pose) { return switch (scaleLevel()) { case 1 -> EntityDimensions.fixed(1.2F, 4.0F); case 2 -> EntityDimensions.fixed(1.7F, 6.0F); case 3 -> EntityDimensions.fixed(2.2F, 8.0F); default -> EntityDimensions.fixed(0.7F, 2.0F); }; }
    @Override public void addAdditionalSaveData(CompoundTag tag) { super.addAdditionalSaveData(tag); tag.putInt("NagatoScaleLevel", scaleLevel()); }
    /**
     * A missing key reads as 0, and the value goes through the clamp.
     */
    @Override public void readAdditionalSaveData(CompoundTag tag) { super.readAdditionalSaveData(tag); setScaleLevel(tag.getInt("NagatoScaleLevel")); }
}
